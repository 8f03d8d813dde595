/*
 * Shared picocli front end of the render subcommands. It takes the input files, the output file or
 * directory, an optional element base IRI and an optional diagrams index, calls prepare once and
 * then renderOne for each input, handing over that input's index metadata (null when none).
 * Success exits 0; any failure prints one [ERROR] line on stderr and exits 2.
 */
package archi.linked.converter.svg

import archi.linked.converter.core.DiagramsIndex
import archi.linked.converter.core.LifecycleState
import archi.linked.converter.core.ModelMetadata
import java.io.File
import java.io.FileNotFoundException
import java.util.concurrent.Callable
import picocli.CommandLine

abstract class BaseRenderCommand : Callable<Int> {

    /** Notation name, such as "bpmn", used in messages. */
    abstract val notation: String

    @CommandLine.Parameters(arity = "1..*", description = ["Input file(s) to render."])
    lateinit var inputs: List<File>

    @CommandLine.Option(names = ["-o", "--output"], required = true,
        description = ["Output .svg file, or a directory that gets one <input name>.svg per input. " +
            "With several inputs it is always a directory."])
    lateinit var output: File

    @CommandLine.Option(names = ["--element-base-iri"],
        description = ["Base IRI for element links: each shape links to this IRI followed by its element id."])
    var elementBaseIri: String? = null

    @CommandLine.Option(names = ["--diagrams-index"],
        description = ["Diagram index whose entries give each input's model metadata."])
    var diagramsIndex: File? = null

    @CommandLine.Option(names = ["--diagrams-root"],
        description = ["Directory the index's file: paths are relative to."])
    var diagramsRoot: File? = null

    /** Called once, after the options are set and before the first [renderOne]. */
    abstract fun prepare()

    /** Renders [input] into the SVG file [output]; throws on any failure. */
    abstract fun renderOne(input: File, output: File, elementBaseIri: String?, metadata: ModelMetadata?)

    override fun call(): Int = try {
        val selection = DiagramsIndex.select(diagramsIndex, diagramsRoot, LifecycleState.selection(emptyList()))
        val intoDirectory = inputs.size > 1 || output.isDirectory
        val targets = inputs.associateWith { input ->
            if (intoDirectory) File(output, input.nameWithoutExtension + ".svg") else output
        }
        // Two inputs with the same base name would overwrite each other's SVG.
        targets.values.groupBy { it.absolutePath }.values.firstOrNull { it.size > 1 }?.let {
            throw IllegalArgumentException("Several inputs would render to ${it.first().path}")
        }
        prepare()
        for ((input, target) in targets) {
            if (!input.isFile) throw FileNotFoundException("Input file not found: ${input.path}")
            renderOne(input, target, elementBaseIri, selection.metadataFor(input))
            System.err.println("Rendered ${input.path} → ${target.path}")
        }
        0
    } catch (ex: Exception) {
        // Parser messages may span lines; the report stays on one.
        val message = (ex.message ?: ex.javaClass.simpleName).replace(Regex("\\s*\\R\\s*"), " ")
        System.err.println("[ERROR] $notation render failed: $message")
        2
    }
}
