/*
 * Reads a CMOF XMI stream into a MetaPackage with three passes over the package's ownedMember
 * elements. Pass 1 collects enumerations. Pass 2 builds classes and data types with their
 * properties, using the enum map to turn CLASS-typed properties into ENUM. Pass 3 rewrites
 * EXTERNAL property kinds once every class name is known, so references to members declared later
 * in the document still resolve. LinkedHashMaps keep the result in document order, and data types
 * appear both as MetaClass entries and in dataTypeNames.
 */
package archi.linked.converter.bpmn

import java.io.InputStream
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

/**
 * Parses an XMI-serialised CMOF document into a [MetaPackage].
 *
 * Enumerations (`cmof:Enumeration`), data types (`cmof:DataType`) and classes
 * (`cmof:Class`) are read from the `ownedMember` entries of the `cmof:Package`.
 * Super classes come from the whitespace-separated `superClass` attribute and
 * from `<superClass href="...#..."/>` child elements.
 *
 * Attribute types come from the `type` attribute or from a
 * `<type href="...#Name"/>` sub-element.
 */
object CmofParser {

    /**
     * getAttributeNS matches this URI exactly, so a document whose xmi prefix is bound to another
     * URI yields an empty xmiType for every member, and no enums or classes are collected.
     */
    private const val XMI_NS = "http://schema.omg.org/spec/XMI/2.1"
    private const val CMOF_NS = "http://schema.omg.org/spec/MOF/2.0/cmof.xml"

    /**
     * A type name in this set counts as PRIMITIVE whether it comes from a type attribute or an
     * href fragment.
     */
    private val KNOWN_PRIMITIVES = setOf("String", "Boolean", "Integer", "Real", "UnlimitedNatural", "Natural")

    fun parse(pkgKey: String, baseIri: String, input: InputStream): MetaPackage {
        // Namespace awareness is required here, because without it localName is null and
        // getAttributeNS does not match, so both the root check and the xmi:type lookups would
        // fail.
        val dbf = DocumentBuilderFactory.newInstance().apply {
            isNamespaceAware = true
            // Do not resolve external entities or DTDs
            setFeature("http://xml.org/sax/features/external-general-entities", false)
            setFeature("http://xml.org/sax/features/external-parameter-entities", false)
            setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
        }
        val doc = dbf.newDocumentBuilder().parse(input)
        val root = doc.documentElement

        // The root is accepted on local name alone, whatever its namespace; otherwise the first
        // cmof:Package in document order is used.
        val pkgEl: Element = if (root.localName == "Package") {
            root
        } else {
            // Search for cmof:Package under root
            val candidates = root.getElementsByTagNameNS(CMOF_NS, "Package")
            // check throws IllegalStateException, so callers see a failure rather than an empty
            // package.
            check(candidates.length > 0) { "No cmof:Package found in CMOF document for package=$pkgKey" }
            candidates.item(0) as Element
        }

        // ---- pass 1: collect enums so we can resolve attribute type kinds ----
        val enums = LinkedHashMap<String, MetaEnum>()
        val classes = LinkedHashMap<String, MetaClass>()
        val dataTypeNames = mutableSetOf<String>()

        // This matches the qualified name "ownedMember" at any depth below the package, and both
        // passes iterate this same list.
        val ownedMembers = pkgEl.getElementsByTagName("ownedMember")
        for (i in 0 until ownedMembers.length) {
            val m = ownedMembers.item(i) as? Element ?: continue
            val xmiType = m.getAttributeNS(XMI_NS, "type")
            val name = m.getAttribute("name")
            if (xmiType == "cmof:Enumeration") {
                val lits = mutableListOf<String>()
                val literals = m.getElementsByTagName("ownedLiteral")
                for (j in 0 until literals.length) {
                    val lit = literals.item(j) as? Element ?: continue
                    val litName = lit.getAttribute("name")
                    if (litName.isNotBlank()) lits.add(litName)
                }
                // A later enumeration with the same name replaces an earlier one, and literals
                // with blank names are dropped.
                enums[name] = MetaEnum(name, lits)
            }
        }

        // ---- pass 2: collect classes (needs enums to resolve attribute types) ----
        for (i in 0 until ownedMembers.length) {
            val m = ownedMembers.item(i) as? Element ?: continue
            val xmiType = m.getAttributeNS(XMI_NS, "type")
            val name = m.getAttribute("name")
            val isAbstract = m.getAttribute("isAbstract") == "true"

            // Every member that is not a class or data type is skipped here, including the
            // enumerations already handled in pass 1.
            if (xmiType != "cmof:Class" && xmiType != "cmof:DataType") continue
            if (xmiType == "cmof:DataType") dataTypeNames.add(name)

            // Super classes: whitespace-separated list in `superClass` attribute.
            val superClassAttr = m.getAttribute("superClass")
            // An empty attribute splits to a single empty string, which the filter removes; "A  B"
            // gives [A, B].
            val superNamesFromAttr = superClassAttr.trim().split(Regex("\\s+"))
                .filter { it.isNotBlank() }

            // Also scan child elements named "superClass"
            val superNamesFromElements = mutableListOf<String>()
            val childNodes = m.childNodes
            for (ci in 0 until childNodes.length) {
                val child = childNodes.item(ci) as? Element ?: continue
                // Both names are checked so that prefixed and unprefixed superClass elements are
                // both recognised.
                if (child.localName == "superClass" || child.tagName == "superClass") {
                    val href = child.getAttribute("href")
                    if (href.isNotBlank() && href.contains("#")) {
                        // For "x.cmof#BaseElement" this gives BaseElement, and for
                        // "x.cmof#Pkg-Task" it gives Task.
                        superNamesFromElements.add(href.substringAfterLast("#").substringAfterLast("-"))
                    }
                }
            }

            // Use attribute list first; supplement from child elements (deduped)
            val superNames = (superNamesFromAttr + superNamesFromElements).distinct()

            // Properties
            val props = mutableListOf<MetaProperty>()
            // This lookup also descends into nested elements, so it collects every ownedAttribute
            // below the member.
            val ownedAttrs = m.getElementsByTagName("ownedAttribute")
            for (j in 0 until ownedAttrs.length) {
                val oa = ownedAttrs.item(j) as? Element ?: continue
                val propName = oa.getAttribute("name")
                if (propName.isBlank()) continue

                // A missing or non-numeric lower bound becomes 1.
                val lower = oa.getAttribute("lower").toIntOrNull() ?: 1
                val upperRaw = oa.getAttribute("upper")
                // null stands for unbounded: "*" gives null, blank gives 1, "3" gives 3, and any
                // other non-numeric text also gives null.
                val upper: Int? = when {
                    upperRaw == "*" -> null
                    upperRaw.isBlank() -> 1
                    else -> upperRaw.toIntOrNull()
                }
                val isComposite = oa.getAttribute("isComposite") == "true"

                // Determine type from type= attribute (primitives or classes) or sub-element (enums/other)
                val typeAttr = oa.getAttribute("type")
                // type="Integer" gives (Integer, PRIMITIVE) and type="Task" gives (Task, CLASS);
                // an element with no type information falls back to (Any, EXTERNAL).
                val (typeName, typeKind) = when {
                    typeAttr.isNotBlank() -> {
                        // e.g. type="String" or direct primitive/classname
                        if (typeAttr in KNOWN_PRIMITIVES) Pair(typeAttr, TypeKind.PRIMITIVE)
                        else Pair(typeAttr, TypeKind.CLASS)
                    }
                    else -> {
                        // Look for sub-element <type href="...#Name"/>
                        val typeEls = oa.getElementsByTagName("type")
                        // Only the first type element is read.
                        if (typeEls.length > 0) {
                            val tEl = typeEls.item(0) as Element
                            val href = tEl.getAttribute("href")
                            if (href.isNotBlank() && href.contains("#")) {
                                // "...#String" gives PRIMITIVE, while "...#Foo" stays EXTERNAL
                                // until pass 3 checks it against this package's names.
                                val frag = href.substringAfterLast("#")
                                if (frag in KNOWN_PRIMITIVES) Pair(frag, TypeKind.PRIMITIVE)
                                else Pair(frag, TypeKind.EXTERNAL) // could be enum or class
                            } else Pair("Any", TypeKind.EXTERNAL)
                        } else Pair("Any", TypeKind.EXTERNAL)
                    }
                }

                // Resolve CLASS → ENUM if the type name matches a parsed enum
                val resolvedKind = when (typeKind) {
                    // The enum map is already complete from pass 1, so this works no matter where
                    // the enumeration appears in the document.
                    TypeKind.CLASS -> if (enums.containsKey(typeName)) TypeKind.ENUM else TypeKind.CLASS
                    else -> typeKind
                }

                props.add(MetaProperty(
                    name = propName,
                    typeName = typeName,
                    typeKind = resolvedKind,
                    lower = lower,
                    upper = upper,
                    isComposite = isComposite
                ))
            }

            // A later member with the same name replaces the earlier entry.
            classes[name] = MetaClass(
                name = name,
                superNames = superNames,
                isAbstract = isAbstract,
                properties = props
            )
        }

        // ---- pass 3: resolve EXTERNAL type kinds to CLASS or ENUM if name is in this model ----
        val resolvedClasses = classes.mapValues { (_, cls) ->
            val resolvedProps = cls.properties.map { p ->
                if (p.typeKind == TypeKind.EXTERNAL && classes.containsKey(p.typeName)) {
                    // The class lookup runs first, so a name present in both maps becomes CLASS.
                    // Names found in neither map, such as types from other packages, stay
                    // EXTERNAL.
                    p.copy(typeKind = TypeKind.CLASS)
                } else if (p.typeKind == TypeKind.EXTERNAL && enums.containsKey(p.typeName)) {
                    p.copy(typeKind = TypeKind.ENUM)
                } else p
            }
            // copy changes only the property list and keeps the name, super classes and abstract
            // flag.
            cls.copy(properties = resolvedProps)
        }

        // The enums are returned as parsed in pass 1, and the class map is the one rewritten by
        // pass 3.
        return MetaPackage(
            key = pkgKey,
            baseIri = baseIri,
            classes = resolvedClasses,
            enums = enums,
            dataTypeNames = dataTypeNames
        )
    }
}
