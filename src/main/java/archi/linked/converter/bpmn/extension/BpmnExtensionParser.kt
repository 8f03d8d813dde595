/*
 * Walks every BPMN-namespaced extensionElements block in the DOM and keeps its children that have
 * a namespace which is neither BPMN nor Dublin Core. It files them under the trimmed id of the
 * block's parent element. Each kept child is first checked as a type/target wrapper, which is
 * warned about and skipped. Next it is tried as a link through asLink, and only when that returns
 * null is it read as a nested property node through asNode. Both results go into insertion-ordered
 * maps for BpmnExtensions, and problems are reported through warn instead of being thrown.
 */
package archi.linked.converter.bpmn.extension

import archi.linked.converter.core.extension.ExtensionValue
import archi.linked.converter.core.extension.LinkDirection
import archi.linked.converter.core.extension.ValueResolver
import org.w3c.dom.Document
import org.w3c.dom.Element

/**
 * Reads what is on `<bpmn:extensionElements>` and groups it by the id of the owning element.
 *
 * Only children in a foreign namespace are read. Dublin Core is foreign but already covered by
 * the regular mapping, so it is skipped as well. Each remaining child becomes either a link or a
 * property node.
 */
internal object BpmnExtensionParser {

    /** Namespaces whose attributes are never data: namespace declarations, `xsi` and `rdf`. */
    private const val XMLNS_NS = "http://www.w3.org/2000/xmlns/"
    private const val XSI_NS = "http://www.w3.org/2001/XMLSchema-instance"
    private const val RDF_NS = "http://www.w3.org/1999/02/22-rdf-syntax-ns#"

    /** Attributes the reader itself interprets. Excluded only when they are unprefixed: a
     *  prefixed one belongs to that prefix's vocabulary. */
    private val CONTROL_ATTRIBUTES = setOf("resource", "direction")

    /** Foreign namespaces the regular mapping already covers. */
    private val ALREADY_MAPPED_NAMESPACES = setOf(
        "http://purl.org/dc/elements/1.1/",
        "http://purl.org/dc/terms/",
    )

    fun parse(
        document: Document,
        isBpmnNamespace: (String?) -> Boolean,
        warn: (String) -> Unit,
    ): BpmnExtensions {
        // LinkedHashMap keeps owners in document order, and each list keeps the children in source
        // order.
        val links = LinkedHashMap<String, MutableList<ExtensionLink>>()
        val properties = LinkedHashMap<String, MutableList<ExtensionNode>>()
        for (extensionElements in extensionElementsIn(document, isBpmnNamespace)) {
            // A block whose parent is not an Element has no owner, so it is skipped silently.
            val owner = extensionElements.parentNode as? Element ?: continue
            val foreign = extensionElements.childElements().filter {
                // A null namespaceURI means the child is unqualified, so it is not treated as
                // foreign.
                !isBpmnNamespace(it.namespaceURI) &&
                    it.namespaceURI != null &&
                    it.namespaceURI !in ALREADY_MAPPED_NAMESPACES
            }
            if (foreign.isEmpty()) continue
            // DOM getAttribute gives an empty string for a missing attribute, so a missing id and
            // a blank id both reach the warning below.
            val ownerId = owner.getAttribute("id").trim()
            if (ownerId.isEmpty()) {
                warn(
                    "Ignored ${foreign.size} extension element(s) on <${owner.nodeName}>: the " +
                        "element has no id, so there is no IRI to attach them to. Give it an id " +
                        "in the BPMN file.",
                )
                // The whole foreign group is dropped with a single warning that carries its count.
                continue
            }
            for (element in foreign) {
                if (element.isSupersededWrapper()) {
                    warn(element.supersededWrapperMessage(ownerId)); continue
                }
                // Links are tried before nodes, so a text-only leaf whose text names a resource
                // becomes a link, not a property.
                val link = element.asLink(warn)
                if (link != null) {
                    links.getOrPut(ownerId) { mutableListOf() } += link
                    continue
                }
                val node = element.asNode() ?: continue
                properties.getOrPut(ownerId) { mutableListOf() } += node
            }
        }
        return BpmnExtensions(links, properties)
    }

    /**
     * An element naming its predicate through a `type` attribute together with a `target`
     * attribute or child. The predicate is the element's name, so such a wrapper carries no
     * predicate; it is skipped with a warning instead of being read as a property.
     */
    private fun Element.isSupersededWrapper(): Boolean =
        attributeValue("type") != null &&
            (attributeValue("target") != null || childElements().any { it.localName == "target" })

    /**
     * For type="ex:owns" target="x" the hint reads <ex:owns rdf:resource="x"/> with prefix 'ex'. A
     * type without a colon is given whole to substringBefore.
     */
    private fun Element.supersededWrapperMessage(ownerId: String): String {
        val type = attributeValue("type") ?: "…"
        val target = attributeValue("target") ?: (childElements().firstOrNull { it.localName == "target" })
            ?.textContent?.trim() ?: "…"
        val predicate = type.ifEmpty { "…" }
        return "Skipped <${nodeName} type=\"$type\"> on '$ownerId': the predicate is the element " +
            "name, not a type attribute. Write it as <$predicate rdf:resource=\"$target\"/>, " +
            "declaring a prefix for '${type.substringBefore(':')}' if it has one."
    }

    /** Null when the element is not a link at all, so it falls through to the node grammar. */
    private fun Element.asLink(warn: (String) -> Unit): ExtensionLink? {
        val explicit = rdfResource()
        // Three cases are handled. An rdf:resource value always wins. An element with children and
        // no resource is not a link. A text leaf is a link only if ValueResolver says its text
        // names a resource.
        val target = when {
            explicit != null -> value(explicit)
            childElements().isNotEmpty() -> return null
            // Without rdf:resource, a leaf's text is a link only when it names a resource.
            else -> value(textContent?.trim()?.ifEmpty { null } ?: return null)
                .takeIf { ValueResolver.namesResource(it) }
                ?: return null
        }
        // When rdf:resource is present the children are never read, so the warning reports that
        // they were lost.
        if (explicit != null && childElements().isNotEmpty()) {
            warn(
                "<${nodeName}> on rdf:resource=\"$explicit\" also has child elements, which were " +
                    "ignored: a link's object is the resource it names.",
            )
        }
        // The raw direction is kept next to the parsed one; an unknown value falls back to forward.
        val rawDirection = attributeValue("direction")
        // With direction="sideways", parseOrNull returning null gives FORWARD, and "sideways" is
        // still kept as the raw value.
        return ExtensionLink(name, target, LinkDirection.parseOrNull(rawDirection) ?: LinkDirection.FORWARD, rawDirection)
    }

    private fun Element.asNode(): ExtensionNode? {
        // Recursive. A child with no text, data attributes or surviving children maps to null and
        // is dropped, so an empty subtree vanishes entirely.
        val children = childElements().mapNotNull { it.asNode() }
        val attributes = dataAttributes()
        // Only a leaf's text is content. On an element with children it is the whitespace between
        // them.
        val value = if (childElements().isEmpty()) textContent?.trim()?.ifEmpty { null } else null
        if (children.isEmpty() && attributes.isEmpty() && value == null) return null
        return ExtensionNode(name, value, attributes, children)
    }

    /**
     * localName is null for nodes created without namespace support, so nodeName stands in, and a
     * missing namespace becomes "".
     */
    private val Element.name get() = ExtensionName(namespaceURI ?: "", localName ?: nodeName, nodeName)

    /** Prefixes in the value resolve against the namespaces in scope on this element. */
    private fun Element.value(raw: String) =
        ExtensionValue.of(raw) { prefix -> lookupNamespaceURI(prefix) }

    private fun extensionElementsIn(
        document: Document,
        isBpmnNamespace: (String?) -> Boolean,
    ): List<Element> {
        // The "*" wildcard matches extensionElements in any namespace, including none, before the
        // BPMN filter runs.
        val nodes = document.getElementsByTagNameNS("*", "extensionElements")
        return (0 until nodes.length)
            .mapNotNull { nodes.item(it) as? Element }
            // Matched by local name across the whole document, so an `<extensionElements>` in
            // some other grammar must not be mistaken for this one.
            .filter { isBpmnNamespace(it.namespaceURI) }
    }

    /**
     * Only Element nodes are kept. Text, comments and processing instructions among the children
     * are ignored.
     */
    private fun Element.childElements(): List<Element> {
        val nodes = childNodes
        return (0 until nodes.length).mapNotNull { nodes.item(it) as? Element }
    }

    private fun Element.rdfResource(): String? {
        val bound = getAttributeNS(RDF_NS, "resource")
        // getAttributeNS can return an empty string when the attribute is absent, so blank is
        // handled the same as missing.
        if (bound != null && bound.trim().isNotEmpty()) return bound.trim()
        // Falls back to an unprefixed `resource` attribute.
        return getAttribute("resource").trim().ifEmpty { null }
    }

    /** Found by local name, whatever its prefix. */
    private fun Element.attributeValue(name: String): String? =
        attributes.let { attrs -> (0 until attrs.length).mapNotNull { attrs.item(it) }
            .firstOrNull { (it.localName ?: it.nodeName) == name } }?.nodeValue?.trim()?.ifEmpty { null }

    private fun Element.dataAttributes(): List<ExtensionAttribute> {
        val elementNamespace = namespaceURI ?: ""
        val attrs = attributes
        return (0 until attrs.length)
            .mapNotNull { attrs.item(it) }
            .filterNot { it.namespaceURI == XMLNS_NS || it.nodeName == "xmlns" || it.prefix == "xmlns" }
            .filterNot { it.namespaceURI == XSI_NS || it.namespaceURI == RDF_NS }
            .mapNotNull { attr ->
                val local = attr.localName ?: attr.nodeName
                // For example, an unprefixed direction="inverse" is left out, while ex:direction
                // is kept as data.
                if (attr.prefix == null && local in CONTROL_ATTRIBUTES) return@mapNotNull null
                // Attributes that are blank after trimming are not reported.
                val value = attr.nodeValue?.trim()?.ifEmpty { null } ?: return@mapNotNull null
                // A prefixed attribute keeps its own namespace; an unprefixed one takes the element's.
                ExtensionAttribute(ExtensionName(attr.namespaceURI ?: elementNamespace, local, attr.nodeName), value)
            }
    }
}
