/*
 * Supplies BPMN-specific settings to a shared validate command: which shape and ontology assets to
 * load by default, and how shape alias tokens expand into shape names.
 */
package archi.linked.converter.bpmn

import archi.linked.converter.core.cli.BaseValidateCommand
import archi.linked.converter.core.validation.PublishedAssets
import picocli.CommandLine

@CommandLine.Command(
    name = "validate",
    mixinStandardHelpOptions = true,
    description = ["Validate BPMN Linked.Archi RDF against the published BPMN SHACL shapes."],
)
class ValidateCommand : BaseValidateCommand() {

    private companion object {
        @Deprecated("Deprecated constant.")
        const val BPMN_SHAPES_NS = "https://meta.linked.archi/bpmn/onto-shapes#"
    }

    override val converterId = "bpmn"

    override fun defaultShapeAssets(): List<PublishedAssets.Asset> =
        PublishedAssets.BPMN_DEFAULT_SHAPES

    /**
     * "all" expands to every BPMN shape name, and "di" to the default shapes plus all DI shapes;
     * other tokens pass through unchanged. distinct keeps the first occurrence, so ["di", "x",
     * "di"] gives default names, DI names, then "x".
     */
    override fun expandShapeAliases(tokens: List<String>): List<String> =
        tokens.flatMap { token ->
            when (token) {
                "all" -> PublishedAssets.BPMN_ALL_SHAPES.map { it.name }
                "di" -> (PublishedAssets.BPMN_DEFAULT_SHAPES.map { it.name } +
                        PublishedAssets.BPMN_DI_ALL_SHAPES.map { it.name })
                else -> listOf(token)
            }
        }.distinct()

    /**
     * The default ontologies are all BPMN ontologies followed by the core ontology.
     */
    override fun defaultOntologyAssets(): List<PublishedAssets.Asset> =
        PublishedAssets.BPMN_ALL_ONTOLOGIES + PublishedAssets.CORE_ONTOLOGY

    /**
     * Three alias names map to the same single required-name shape IRI.
     */
    override fun shapeAliases(): Map<String, List<String>> = run {
        val requiredName = listOf("https://meta.linked.archi/bpmn/onto-shapes#RequiredNameShape")
        mapOf(
            "required-names" to requiredName,
            "labels" to requiredName,
            "element-labels" to requiredName,
        )
    }
}
