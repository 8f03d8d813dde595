/*
 * Downloads a chosen set of published BPMN ontology and SHACL documents into a directory as Turtle
 * files, as a picocli subcommand. Picocli fills the option fields before call runs. The --only
 * value picks the asset list. The output directory is created if needed, and an AssetStore over a
 * scratch directory resolves each asset. Each asset is then copied to "<name>.ttl" unless that
 * file already exists and --overwrite is off. Any exception ends the run with exit code 2 after
 * logging; success returns 0.
 */
package archi.linked.converter.bpmn

import archi.linked.converter.core.validation.AssetStore
import archi.linked.converter.core.validation.PublishedAssets
import java.io.File
import java.util.concurrent.Callable
import org.slf4j.LoggerFactory
import picocli.CommandLine

/**
 * `ontology` — download the published BPMN ontologies and SHACL shapes to a directory.
 */
@CommandLine.Command(
    name = "ontology",
    mixinStandardHelpOptions = true,
    description = ["Download the published BPMN ontologies and SHACL shapes to a directory."],
)
class OntologyCommand : Callable<Int> {

    private val log = LoggerFactory.getLogger(javaClass)

    @CommandLine.Option(names = ["--dir"], required = true,
        description = ["Output directory for the downloaded files."])
    lateinit var outputDir: File

    @CommandLine.Option(names = ["--only"],
        description = ["Download a subset: ONTOLOGY, SHACL or ALL (default: \${DEFAULT-VALUE})."])
    var only: Kind = Kind.ALL

    @CommandLine.Option(names = ["--overwrite"], description = ["Overwrite files that already exist."])
    var overwrite = false

    @CommandLine.Option(names = ["--asset-dir", "--cache-dir"],
        description = ["Parent directory used to hold fetched documents.", "Default: <java.io.tmpdir>/linked-archi-assets"])
    var assetDir: File? = null

    @CommandLine.Option(names = ["--offline", "--no-download"],
        description = ["Never fetch over the network; use documents already present in the asset directory."])
    var offline = false

    enum class Kind { ALL, ONTOLOGY, SHACL }

    override fun call(): Int = try {
        // ALL concatenates the two lists, ontologies first, so with ALL the ontology files are
        // written before the shape files.
        val assets = when (only) {
            Kind.ALL -> PublishedAssets.BPMN_ALL_ONTOLOGIES + PublishedAssets.BPMN_ALL_SHAPES
            Kind.ONTOLOGY -> PublishedAssets.BPMN_ALL_ONTOLOGIES
            Kind.SHACL -> PublishedAssets.BPMN_ALL_SHAPES
        }

        // mkdirs returning false means creation failed; error throws IllegalStateException, which
        // the catch below turns into exit code 2.
        if (!outputDir.exists() && !outputDir.mkdirs()) {
            error("Could not create output directory: ${outputDir.absolutePath}")
        }
        // Guards the case where the path already exists but is a regular file.
        require(outputDir.isDirectory) { "Not a directory: ${outputDir.absolutePath}" }

        // Fetched documents are held in the asset directory, defaulting to the temp dir.
        val scratch = assetDir ?: File(System.getProperty("java.io.tmpdir"), "linked-archi-assets")
        // With offline set, the store is told not to fetch over the network and to use documents
        // already in the scratch directory.
        val store = AssetStore(scratch, "bpmn", offline)

        var written = 0
        var skipped = 0
        for (asset in assets) {
            val target = File(outputDir, "${asset.name}.ttl")
            // An existing target is left untouched and counted as skipped rather than written.
            if (target.exists() && !overwrite) {
                log.warn("Skipping existing file (use --overwrite): {}", target.name)
                skipped++
                continue
            }
            // Both streams are closed by use even when the copy throws; the exception then
            // propagates to the catch below.
            store.resolve(asset).open().use { input ->
                target.outputStream().use { out -> input.copyTo(out) }
            }
            log.info("Wrote {} <- {}", target.name, asset.url)
            written++
        }

        // The suffix appears only when something was skipped, e.g. written 3 and skipped 1 logs
        // "Downloaded 3 file(s) to /out (1 skipped)".
        log.info("Downloaded {} file(s) to {}{}", written, outputDir.absolutePath,
            if (skipped > 0) " ($skipped skipped)" else "")
        0
    } catch (ex: Exception) {
        log.error("Ontology download failed: {}", ex.message, ex)
        System.err.println("Ontology download failed: ${ex.message}")
        2
    }
}
