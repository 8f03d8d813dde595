package archi.linked.converter.bpmn

/**
 * One input metamodel source (a single CMOF XMI document).
 *
 * - [key] is the logical package key.
 * - [baseIri] is the IRI prefix of the package.
 * - [resourcePath] is the location of the source XMI/CMOF document.
 */
data class CmofSource(
    val key: String,
    val baseIri: String,
    val resourcePath: String,
)
