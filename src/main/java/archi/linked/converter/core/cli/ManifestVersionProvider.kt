/*
 * Reads the version picocli prints for --version from the jar manifest's Implementation-Version.
 */
package archi.linked.converter.core.cli

import picocli.CommandLine

class ManifestVersionProvider : CommandLine.IVersionProvider {
    override fun getVersion(): Array<String> {
        val pkg = ManifestVersionProvider::class.java.`package`
        val title = pkg?.implementationTitle ?: "bpmn2linkedarchi"
        val version = pkg?.implementationVersion ?: "unknown (not run from the packaged jar)"
        return arrayOf("$title $version")
    }
}
