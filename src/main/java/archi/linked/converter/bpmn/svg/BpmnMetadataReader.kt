/*
 * Parses a BPMN XML file with a namespace-aware DOM parser and builds SvgModelMetadata from the
 * Dublin Core children of the first extensionElements block it finds. The search checks the root
 * element first, then its process children in document order. A file with no such block yields a
 * default SvgModelMetadata(). So does any exception thrown while parsing or reading, which the
 * catch at the end absorbs.
 */
package archi.linked.converter.bpmn.svg

import java.io.File
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

/**
 * Reads model-level metadata (Dublin Core + DCTerms) from the `extensionElements` block of the
 * document's root element or of one of its `process` elements.
 *
 * Extracted values: dc:title, dc:creator, dc:description, dcterms:version, dcterms:created, dcterms:modified
 */
object BpmnMetadataReader {
    private const val DC = "http://purl.org/dc/elements/1.1/"
    private const val DCTERMS = "http://purl.org/dc/terms/"

    fun read(file: File): SvgModelMetadata = try {
        // Namespace awareness is required: without it, localName and namespaceURI are null and no
        // lookup below would match.
        val factory = DocumentBuilderFactory.newInstance().apply {
            isNamespaceAware = true
            // Keep external entities and DTDs from being resolved
            setFeature("http://xml.org/sax/features/external-general-entities", false)
            setFeature("http://xml.org/sax/features/external-parameter-entities", false)
            setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
            isXIncludeAware = false
            isExpandEntityReferences = false
        }
        val doc = factory.newDocumentBuilder().parse(file)
        val defs = doc.documentElement

        // Find the extensionElements under the root element or one of its process elements
        val ext = (listOf(defs) + defs.childElements().filter { it.localName == "process" })
            .firstNotNullOfOrNull { root -> root.childElements().firstOrNull { it.localName == "extensionElements" } }
            ?: return SvgModelMetadata()

        // Use root-level documentation as fallback for dc:description
        val docText = defs.childElements().firstOrNull { it.localName == "documentation" }?.textContent?.trim()?.takeIf { it.isNotEmpty() }

        // Each field takes the first matching child's trimmed text. Only description has a
        // fallback, which is root-level documentation, used when dc:description is absent or
        // blank.
        SvgModelMetadata(
            title = ext.readText(DC, "title"),
            author = ext.readText(DC, "creator"),
            description = ext.readText(DC, "description") ?: docText,
            version = ext.readText(DCTERMS, "version"),
            created = ext.readText(DCTERMS, "created"),
            modified = ext.readText(DCTERMS, "modified"),
        )
    } catch (e: Exception) { SvgModelMetadata() }

    /**
     * DOM childNodes also includes text and comment nodes, such as the whitespace between tags, so
     * only Element nodes are kept, in document order.
     */
    private fun Element.childElements(): List<Element> {
        val nodes = childNodes
        return buildList {
            for (i in 0 until nodes.length) {
                val n = nodes.item(i)
                if (n is Element) add(n)
            }
        }
    }

    /**
     * Matches both namespace URI and local name, so a title in another namespace is ignored;
     * whitespace-only text gives null.
     */
    private fun Element.readText(ns: String, local: String): String? =
        childElements().firstOrNull { it.namespaceURI == ns && it.localName == local }
            ?.textContent?.trim()?.takeIf { it.isNotEmpty() }
}
