/*
 * The ontology and SHACL documents published under https://meta.linked.archi/ that the validate and
 * ontology commands load, grouped into the lists those commands name.
 */
package archi.linked.converter.core.validation

object PublishedAssets {

    /** One published document: [name] is its file stem, [url] where it is served. */
    data class Asset(val name: String, val url: String)

    private const val BASE = "https://meta.linked.archi/"

    private fun asset(name: String, path: String) = Asset(name, BASE + path)

    val BPMN_ALL_ONTOLOGIES: List<Asset> = listOf(
        asset("bpmn-onto", "bpmn/onto"),
        asset("bpmn-di", "bpmn/di"),
        asset("bpmn-dc", "bpmn/dc"),
        asset("bpmn-di-core", "bpmn/di-core"),
        asset("bpmn-infra", "bpmn/infra"),
        asset("bpmn-suite", "bpmn/suite"),
    )

    val BPMN_DEFAULT_SHAPES: List<Asset> = listOf(asset("bpmn-onto-shapes", "bpmn/onto-shapes"))

    val BPMN_DI_ALL_SHAPES: List<Asset> = listOf(asset("bpmn-di-shapes", "bpmn/di-shapes"))

    val BPMN_ALL_SHAPES: List<Asset> = BPMN_DEFAULT_SHAPES + BPMN_DI_ALL_SHAPES

    val CORE_ONTOLOGY: Asset = asset("core", "core")
}
