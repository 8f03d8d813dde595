/* Picocli mixin for run provenance: off unless asked for, with the commit taken from git when not given. */
package archi.linked.converter.core.cli

import archi.linked.converter.core.ConversionProvenance
import archi.linked.converter.core.GitProvenance
import picocli.CommandLine
import java.io.File
import java.time.Instant

class ProvenanceOptions {
    @CommandLine.Option(names = ["--provenance"], defaultValue = "false",
        description = ["Record the conversion run (PROV-O) in the provenance graph."])
    var provenance: Boolean = false

    @CommandLine.Option(names = ["--commit"], description = ["Source commit converted; implies --provenance. Default: the git HEAD."])
    var commit: String? = null

    @CommandLine.Option(names = ["--run-id"], description = ["Identifier of this run, e.g. a CI job id; implies --provenance."])
    var runId: String? = null

    /** Null when no provenance was asked for. */
    fun resolve(input: File, converterId: String, diagramsIndex: File?): ConversionProvenance.Run? {
        if (!provenance && commit == null && runId == null) return null
        val rev = commit ?: listOfNotNull(input, diagramsIndex).firstNotNullOfOrNull { GitProvenance.locate(it, null).commit }
        return ConversionProvenance.Run(converterId, rev, runId, Instant.now().toString())
    }
}
