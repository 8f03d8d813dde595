/*
 * Converts one BPMN 2.0 XML file into an RDF model in a single streaming pass, asking the
 * metamodel for every class, package, property and predicate. convert walks StAX events with a
 * stack of ElementCtx, one per open element, so that each end event pops the context its start
 * event pushed. Processed contexts carry the element's IRI, class and collected text, while
 * skipped elements and references written as text get special contexts. During the walk it records
 * containment children and reference statements. After the walk, checkReferences repairs or drops
 * references, then dropIncompleteRelationships removes relationships that lack exactly one source
 * and one target.
 */
package archi.linked.converter.bpmn

import archi.linked.converter.core.UriUtil
import java.net.URI
import java.nio.file.Path
import java.util.UUID
import javax.xml.namespace.NamespaceContext
import javax.xml.namespace.QName
import javax.xml.stream.XMLInputFactory
import javax.xml.stream.events.StartElement
import org.eclipse.rdf4j.model.IRI
import org.eclipse.rdf4j.model.Literal
import org.eclipse.rdf4j.model.Model
import org.eclipse.rdf4j.model.ValueFactory
import org.eclipse.rdf4j.model.impl.LinkedHashModel
import org.eclipse.rdf4j.model.impl.SimpleValueFactory
import org.eclipse.rdf4j.model.vocabulary.OWL
import org.eclipse.rdf4j.model.vocabulary.RDF

/**
 * Streams BPMN 2.0 XML into RDF; class and property resolution is delegated to [MetaModel].
 */
class BpmnXmlToRdfConverter(
    private val metaModel: MetaModel,
    private val vf: ValueFactory = SimpleValueFactory.getInstance(),
    private val warn: (String) -> Unit = {},
) {

    // Returns a new model for each call; all walk state (stack, namespaces, references,
    // containment map) is local, so nothing carries over between calls. With includeDi false only
    // the bpmn and infra packages are kept, and emitOntologyImports adds an owl:imports statement
    // from the model IRI.
    fun convert(
        xmlPath: Path,
        baseIri: String,
        includeDi: Boolean,
        emitOntologyImports: Boolean,
    ): Model {
        val model = LinkedHashModel()
        // Reference statements whose target is meant to be in this file, checked after the walk
        // once every subject is known.
        val references = mutableListOf<Reference>()

        // Which children each recognised element owns, so that dropping an element can
        // also drop what it contains.
        val contents = mutableMapOf<IRI, MutableList<IRI>>()

        val base = baseIri.trim().removeSuffix("#")
        val modelIri = vf.createIRI(base)
        if (emitOntologyImports) {
            model.add(modelIri, OWL.IMPORTS, vf.createIRI(MetaModel.SUITE_IRI))
        }
        // The minter is named after the file name, or after the whole path string when the path
        // has no file name.
        val uriMinter = UriMinter(base, vf, xmlPath.fileName?.toString() ?: xmlPath.toString())
        val xmlInputFactory = XMLInputFactory.newFactory()
        // Refuse DTDs and external entities in the source document.
        xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false)
        xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false)
        // The file is read whole and closed at once, so no handle stays open after the walk or
        // a parse error.
        val reader = xmlInputFactory.createXMLEventReader(
            xmlPath.toUri().toURL().openStream().use { it.readBytes() }.inputStream()
        )

        // Holds one entry per open element, skipped ones included, so pushes and pops stay paired;
        // the nearest processed entry is the parent of a new element.
        val stack = ArrayDeque<ElementCtx>()
        // The document's own namespace and imports, read off <bpmn:definitions> and
        // <bpmn:import>. Needed to decide which prefixed ids name an element of this
        // file and which only point into another document.
        val namespaces = DocumentNamespaces(baseIri)
        // Counts every start element, skipped ones included; it is only used to mint an IRI for a
        // root element without an id.
        var elementOrdinal = 0

        while (reader.hasNext()) {
            val event = reader.nextEvent()
            if (event.isStartElement) {
                val se = event.asStartElement()
                elementOrdinal++
                
                val nsUri = se.name.namespaceURI
                val pkgKey = metaModel.packageKeyForXmlNamespace(nsUri)

                // With includeDi false, an element of any package other than bpmn and infra is
                // skipped, which covers the diagram packages.
                if (pkgKey == null || (!includeDi && pkgKey != "bpmn" && pkgKey != "infra")) {
                    // Ignore non-modeled namespaces (plus DI/DC when skipped), but still
                    // mark the parent as having a child so the text-as-value heuristic
                    // does not take character data inside such an element as the parent's
                    // text value.
                    stack.lastOrNull { it.processed }?.let { it.hasChild = true }
                    // Its children are not skipped by this: a modeled child still attaches to the
                    // nearest processed ancestor, since parents are found with lastOrNull {
                    // processed }.
                    stack.addLast(ElementCtx.ignored())
                    continue
                }

                // definitions and import are still converted below; these steps only record their
                // namespaces for resolveReference.
                if (pkgKey == "bpmn" && se.name.localPart == "definitions") {
                    namespaces.target = se.getAttributeByName(QName("targetNamespace"))?.value?.trim()
                }
                if (pkgKey == "bpmn" && se.name.localPart == "import") {
                    se.getAttributeByName(QName("namespace"))?.value?.trim()
                        ?.takeIf { it.isNotEmpty() }
                        ?.let { namespaces.imported.add(it) }
                }

                // extensionElements itself gets no node, but modeled elements inside it are
                // converted and attach to the element that owns the extensionElements.
                if (pkgKey == "bpmn" && se.name.localPart == "extensionElements") {
                    stack.lastOrNull { it.processed }?.let { it.hasChild = true }
                    stack.addLast(ElementCtx.ignored())
                    continue
                }

                // Taken before this element is pushed, so it is the nearest enclosing processed
                // element, or null for the document root.
                val parent = stack.lastOrNull { it.processed }
                
                // 1. Resolve Class Name
                val className = classNameFor(se, parent)

                // 2. Resolve Package
                val effectivePkgKey = metaModel.resolvePackageForClass(className) ?: pkgKey

                // 3. Determine if it's a DataType (contained straight on its owner), either
                // by its own class or through the owner's property of that name
                val isDataType = metaModel.isDataType(effectivePkgKey, className)
                // An element whose own class is no data type is still contained by value when the
                // parent declares a property named after the tag whose type is a data type; the
                // property's type then replaces the class name and its package is resolved again.
                val dataTypeFromProperty = if (!isDataType && parent != null) {
                    metaModel.findProperty(parent.pkgKey, parent.className, se.name.localPart)?.takeIf { prop ->
                        metaModel.isDataType(
                            metaModel.resolvePackageForClass(prop.typeName) ?: effectivePkgKey,
                            prop.typeName
                        )
                    }
                } else {
                    null
                }
                val actualIsDataType = isDataType || dataTypeFromProperty != null
                val actualClassName = dataTypeFromProperty?.typeName ?: className
                val actualPkgKey = if (dataTypeFromProperty != null) {
                    metaModel.resolvePackageForClass(actualClassName) ?: effectivePkgKey
                } else {
                    effectivePkgKey
                }

                // 4. Determine if it's a Reference (Text as Value)
                val idAttr = se.getAttributeByName(QName("id"))?.value
                // An element without an id whose tag, or the tag plus 's', names a non-composite
                // property of the parent that is class-valued or typed Element is a reference
                // written as text, such as a child whose text is Flow_1; it gets no node of its
                // own.
                val textRefProp = if (idAttr == null && !actualIsDataType && parent != null) {
                    val localName = se.name.localPart
                    (metaModel.findProperty(parent.pkgKey, parent.className, localName)
                        ?: metaModel.findProperty(parent.pkgKey, parent.className, "${localName}s"))
                        ?.takeIf {
                            (it.typeKind == TypeKind.CLASS || it.typeName == "Element") && !it.isComposite
                        }
                } else {
                    null
                }

                if (textRefProp != null) {
                    // The reference is resolved only at the end event, when the text is complete;
                    // the namespace context is captured now because it belongs to this start
                    // element.
                    stack.addLast(ElementCtx.textRef(parent!!, textRefProp, se.namespaceContext))
                    continue
                }

                // 5. Mint IRI
                val iri = if (!idAttr.isNullOrBlank()) {
                    // The element IRI comes from the id when it is present and not blank, else
                    // from the parent's IRI and the tag, else from the ordinal for a root without
                    // an id.
                    uriMinter.forId(idAttr)
                } else if (parent != null) {
                    uriMinter.mintChild(parent.iri, se.name.localPart)
                } else {
                    uriMinter.mint(elementOrdinal, se.name.localPart)
                }

                val cur = ElementCtx(true, actualPkgKey, actualClassName, iri)

                if (parent != null) {
                    parent.hasChild = true
                    // Recorded even when no containment predicate is found below, so dropping the
                    // parent still drops this child.
                    contents.getOrPut(parent.iri) { mutableListOf() }.add(iri)
                    
                    // Data types are contained straight on the owner
                    if (actualIsDataType) {
                        // The owning property is the one matched by tag in step 3, else the
                        // parent's property whose type is this class, else the tag itself.
                        val propName = dataTypeFromProperty?.name
                            ?: metaModel.findPropertyByType(parent.pkgKey, parent.className, actualClassName)?.name
                            ?: se.name.localPart
                            
                        val propPkg = metaModel.resolvePropertyPackage(parent.pkgKey, parent.className, propName) ?: parent.pkgKey
                        val pred = metaModel.propertyIri(propPkg, propName)
                        model.add(parent.iri, pred, iri)
                    } else {
                        // Assertion from MetaModel: Standard structural containment
                        metaModel.findContainmentProperty(parent.pkgKey, parent.className, actualClassName)?.let { prop ->
                            val propPkg = metaModel.resolvePropertyPackage(parent.pkgKey, parent.className, prop.name) ?: parent.pkgKey
                            // When the metamodel knows no containment property for this parent and
                            // child class, no containment statement is added, though the child is
                            // still typed and listed in contents.
                            val pred = metaModel.propertyIri(propPkg, prop.name)
                            model.add(parent.iri, pred, iri)
                        }
                    }
                }

                // Every processed element is typed with the class and package left after the
                // data-type adjustment of step 3.
                model.add(iri, RDF.TYPE, metaModel.classIri(actualPkgKey, actualClassName))

                // Process Scalars and Local References
                for (attr in se.attributes) {
                    val attrName = attr.name.localPart
                    val attrValue = attr.value
                    // schemaLocation and every xsi attribute, xsi:type included, are skipped;
                    // xsi:type was already used by classNameFor.
                    if (attrName == "schemaLocation" || attr.name.namespaceURI == "http://www.w3.org/2001/XMLSchema-instance") continue
                    
                    // The predicate package comes from the metamodel, else from
                    // undeclaredAttributePackage, so an attribute the metamodel does not know
                    // still yields a statement with a plain literal.
                    val propMeta = metaModel.findProperty(actualPkgKey, actualClassName, attrName)
                    val propPkg = metaModel.resolvePropertyPackage(actualPkgKey, actualClassName, attrName)
                        ?: undeclaredAttributePackage(actualPkgKey, attrName)
                    val pred = metaModel.propertyIri(propPkg, attrName)
                    
                    // A non-composite class-valued attribute holds an id and is resolved like a
                    // text reference; any other attribute, an unknown one included, becomes a
                    // literal.
                    if (propMeta != null && propMeta.typeKind == TypeKind.CLASS && !propMeta.isComposite) {
                        val target = resolveReference(
                            attrValue, se.namespaceContext, namespaces,
                            metaModel.isSameDocumentReference(actualClassName, attrName)
                        )
                        // resolveReference leaves id null only when it has an imported IRI, so the
                        // !! holds; an imported-only target is not recorded, since it is never
                        // expected among this file's subjects.
                        val obj = target.id?.let(uriMinter::forId) ?: target.imported!!
                        model.add(iri, pred, obj)
                        if (target.id != null) {
                            references.add(Reference(iri, pred, obj, attrName, propMeta.typeName, target.imported))
                        }
                    } else {
                        model.add(iri, pred, literalFor(propMeta, attrValue))
                    }
                }

                // Pushed only after all attributes are written; nothing above needs it to be on
                // the stack yet.
                stack.addLast(cur)
            } else if (event.isCharacters) {
                val ch = event.asCharacters()
                // Text is kept only when the innermost open element is processed, and
                // whitespace-only chunks are dropped.
                if (!ch.isWhiteSpace) stack.lastOrNull()?.let { if (it.processed) it.text.append(ch.data) }
            } else if (event.isEndElement) {
                // The stack is empty here only for an end event without a matching start; such an
                // event is skipped.
                val ctx = stack.removeLastOrNull() ?: continue
                if (ctx.processed) {
                    val text = ctx.text.toString().trim()
                    // A text reference with empty text adds nothing; otherwise the statement goes
                    // on the parent and is recorded for checking only when it points into this
                    // file.
                    if (ctx.isTextRef) {
                        if (text.isNotEmpty()) {
                            val target = resolveReference(
                                text, ctx.textRefNs, namespaces,
                                metaModel.isSameDocumentReference(ctx.textRefParent!!.className, ctx.textRefProp!!.name)
                            )
                            val ref = target.id?.let(uriMinter::forId) ?: target.imported!!
                            val tp = ctx.textRefParent
                            val tprop = ctx.textRefProp
                            val propPkg = metaModel.resolvePropertyPackage(tp.pkgKey, tp.className, tprop.name) ?: tp.pkgKey
                            val pred = metaModel.propertyIri(propPkg, tprop.name)
                            model.add(tp.iri, pred, ref)
                            if (target.id != null) {
                                references.add(Reference(tp.iri, pred, ref, tprop.name, tprop.typeName, target.imported))
                            }
                        }
                    } else if (text.isNotEmpty() && !ctx.hasChild) {
                        // Leaf with text: use a class-specific text property, if the class has one
                        val textProp = listOf("text", "body", "value").firstOrNull { 
                            metaModel.findProperty(ctx.pkgKey, ctx.className, it) != null 
                        }
                        
                        // The first of text, body and value that the class declares wins, with the
                        // predicate in the element's own package; only elements without any child
                        // element reach here, and text of a class with none of the three is
                        // dropped.
                        if (textProp != null) {
                            val pred = metaModel.propertyIri(ctx.pkgKey, textProp)
                            model.add(ctx.iri, pred, vf.createLiteral(text))
                        }
                    }

                    // Runs after this element's context was popped, so the nearest processed entry
                    // left on the stack is the element that owns it.
                    if (!ctx.isTextRef) {
                        resolveImplicitDataAssociationEnd(ctx, stack, model)
                    }
                }
            }
        }

        // References are settled first so that a relationship end removed as dangling counts as
        // missing when relationships are checked next.
        checkReferences(model, references)
        dropIncompleteRelationships(model, contents)
        return model
    }

    /**
     * Drops every relationship that does not have exactly one source and one target, with
     * what it contains, its diagram edges and the references to it, and warns about each.
     * The ends of a relationship class come from [MetaModel.relationshipEnds].
     */
    private fun dropIncompleteRelationships(model: Model, contents: Map<IRI, List<IRI>>) {

        // Diagram elements point at what they depict through this predicate; drop follows it
        // backwards.
        val depicts = metaModel.propertyIri("bpmndi", "bpmnElement")

        // Removes an element, everything it contains and every diagram element depicting it.
        fun drop(subject: IRI) {
            // An element with no statements left is already dropped; this stops repeated work and
            // keeps a cycle of contents or diagram links from recursing forever.
            if (!model.contains(subject, null, null) && !model.contains(null, null, subject)) {
                return
            }
            // Collected before the removals, because removing the statements that have subject as
            // object also deletes these depicting statements.
            val before = model.filter(null, depicts, subject).subjects().filterIsInstance<IRI>()
            model.remove(subject, null, null)
            model.remove(null, null, subject)
            for (child in contents[subject].orEmpty()) {
                drop(child)
            }
            for (drawing in before) {
                drop(drawing)
            }
        }

        // A subject typed by several classes can yield several entries; distinctBy keeps the first
        // per subject, so each is dropped and warned about once.
        val incomplete = model.filter(null, RDF.TYPE, null)
            .mapNotNull { st ->
                val s = st.subject as? IRI ?: return@mapNotNull null
                val o = st.`object` as? IRI ?: return@mapNotNull null
                // The relationship class is looked up by the local name of the type IRI; a type
                // that is no relationship class is skipped.
                val role = o.localName ?: return@mapNotNull null
                val (source, target) = metaModel.relationshipEnds(role) ?: return@mapNotNull null
                // Both ends are always read as bpmn-package predicates and counted by statements;
                // with ends named s and t, zero s and two t statements give "no s and 2 t".
                val out = model.filter(s, metaModel.propertyIri("bpmn", source), null).size
                val inn = model.filter(s, metaModel.propertyIri("bpmn", target), null).size
                if (out == 1 && inn == 1) {
                    null
                } else {
                    Triple(s, role, "${count(out, source)} and ${count(inn, target)}")
                }
            }
            .distinctBy { it.first }

        for ((r, role, ends) in incomplete) {
            drop(r)
            warn(
                "<${r.localName}> is a $role with $ends, so it was dropped, with its diagram " +
                    "edge and the references to it. A relationship is published with exactly " +
                    "one source and one target, and this one cannot be made into one.",
            )
        }
    }

    // Phrase for a count in warnings: 0 gives "no x", 1 gives "one x", 3 gives "3 x".
    private fun count(n: Int, property: String): String = when (n) {
        0 -> "no $property"
        1 -> "one $property"
        else -> "$n $property"
    }

    /**
     * Checks every reference recorded during the walk.
     *
     * A reference whose target is not a subject of the model is removed; if the id also
     * names an element of an imported document, the reference is re-pointed at that
     * element, otherwise a warning is given.
     *
     * A reference whose target is typed, but by no subclass of the property's declared
     * type, is kept with a warning.
     */
    private fun checkReferences(model: Model, references: List<Reference>) {
        if (references.isEmpty()) return

        // Subjects are taken once, before any removal below.
        val subjects = model.subjects()
        val dangling = mutableListOf<Reference>()

        for (ref in references) {
            // Dangling references are only collected here and removed after the loop, so the model
            // is not changed while it is being checked.
            if (ref.target !in subjects) {
                dangling += ref
                continue
            }
            val actual = model.filter(ref.target, RDF.TYPE, null).objects()
                .mapNotNull { it as? IRI }
                .map { it.localName }
            // A target with no IRI type cannot be compared and passes without a warning.
            if (actual.isEmpty()) continue
            // The check passes when any one of the target's types is a subclass of the declared
            // type.
            if (actual.none { metaModel.isSubclassOf(it, ref.declaredType) }) {
                warn(
                    "<${ref.subject.localName}> ${ref.propertyName} points at " +
                        "<${ref.target.localName}>, which is a ${actual.joinToString("/")} rather " +
                        "than a ${ref.declaredType}. The reference is kept, but a consumer " +
                        "reading ${ref.propertyName} will find something that cannot be one.",
                )
            }
        }

        for (ref in dangling) {
            model.remove(ref.subject, ref.predicate, ref.target)
            if (ref.elsewhere != null) {
                // The id names an element of an imported document: point the reference
                // at that element's IRI instead.
                model.add(ref.subject, ref.predicate, ref.elsewhere)
                continue
            }
            // The hint about import declarations is added only when the unresolved id still
            // carries a colon, meaning resolveReference kept its prefix.
            val prefixed = if (':' in ref.target.localName) {
                " A prefixed id names an element of another file only when its prefix is " +
                    "bound to a namespace a <bpmn:import> declares."
            } else {
                ""
            }
            warn(
                "<${ref.subject.localName}> ${ref.propertyName} points at '${ref.target.localName}', " +
                    "which is not in this file. The reference was dropped — keeping it would " +
                    "publish an edge to an IRI nothing defines.$prefixed",
            )
        }
    }

    /**
     * A data output association nested in a flow node has that node as its implicit
     * `sourceRef`, a data input association has it as its implicit `targetRef`. Adds that
     * end when the XML does not state it.
     */
    private fun resolveImplicitDataAssociationEnd(ctx: ElementCtx, stack: ArrayDeque<ElementCtx>, model: Model) {
        // Applies only to data associations; one that is neither an output nor an input
        // association gets nothing.
        if (!metaModel.isSubclassOf(ctx.className, "DataAssociation")) return
        val implicitProp = when {
            metaModel.isSubclassOf(ctx.className, "DataOutputAssociation") -> "sourceRef"
            metaModel.isSubclassOf(ctx.className, "DataInputAssociation") -> "targetRef"
            else -> return
        }
        // The owner must be a flow node; a data association nested in anything else keeps its ends
        // as written.
        val owner = stack.lastOrNull { it.processed } ?: return
        if (!metaModel.isSubclassOf(owner.className, "FlowNode")) return
        val propPkg = metaModel.resolvePropertyPackage(ctx.pkgKey, ctx.className, implicitProp) ?: ctx.pkgKey
        val pred = metaModel.propertyIri(propPkg, implicitProp)
        // An end already stated in the XML takes precedence over the implicit one.
        if (!model.contains(ctx.iri, pred, null)) model.add(ctx.iri, pred, owner.iri)
    }

    // Tries xsi:type first, then the capitalised tag, then the type of a matching composite
    // property of the parent.
    private fun classNameFor(se: StartElement, parent: ElementCtx?): String {
        val xsiType = se.getAttributeByName(QName("http://www.w3.org/2001/XMLSchema-instance", "type"))?.value
        if (xsiType != null) {
            // Takes the text after the first colon and removes one leading 't', so
            // bpmn:tFormalExpression gives FormalExpression; it is used only when the metamodel
            // resolves a package for it.
            val name = xsiType.substringAfter(':').removePrefix("t")
            if (metaModel.resolvePackageForClass(name) != null) return name
        }

        val name = toClassName(se.name.localPart)
        if (parent != null && metaModel.resolvePackageForClass(name) == null) {
            // BPMN 2.0 schema mapping for elements whose tag differs from type
            val prop = metaModel.findProperty(parent.pkgKey, parent.className, se.name.localPart)
            // A tag whose capitalised form is no known class but which names a composite
            // class-valued property takes the property's type; if that type is a data type, or its
            // package is unknown, the capitalised tag is kept.
            if (prop != null && prop.isComposite && prop.typeKind == TypeKind.CLASS) {
                return if (metaModel.isDataType(metaModel.resolvePackageForClass(prop.typeName) ?: return name, prop.typeName)) name else prop.typeName
            }
        }

        return name
    }

    /** Package of an attribute the metamodel does not declare: an `id` goes to DI or BPMN. */
    private fun undeclaredAttributePackage(pkgKey: String, attrName: String): String =
        if (attrName != "id") {
            // Non-id attributes keep the element's package; an id goes to di for the bpmndi, di
            // and dc packages and to bpmn for all others.
            pkgKey
        } else if (pkgKey != "bpmndi" && pkgKey != "di" && pkgKey != "dc") {
            "bpmn"
        } else {
            "di"
        }

    /**
     * Resolves a reference as written in the document.
     *
     * An unprefixed id, or one whose prefix is bound to no namespace, is taken as it
     * stands. A prefixed id in the document's own namespace names an element of this
     * document. One in an imported namespace names an element of that document, unless
     * the reference is one that must stay within the same document.
     */
    private fun resolveReference(
        raw: String,
        ns: NamespaceContext?,
        namespaces: DocumentNamespaces,
        sameDocument: Boolean,
    ): Target {
        val text = raw.trim()
        // The text before the first colon, if any, is the prefix.
        val prefix = text.substringBefore(':', "")
        // No colon, or a leading colon, gives an empty prefix, so Task_1 comes back unchanged with
        // no imported IRI.
        if (prefix.isEmpty()) {
            return Target(text, null)
        }
        // A prefix bound to no namespace keeps the whole prefixed text as the id.
        val namespace = ns?.getNamespaceURI(prefix)?.takeIf { it.isNotEmpty() }
            ?: return Target(text, null)
        // Only the first colon splits, so a:b:c gives prefix a and id b:c.
        val id = text.substringAfter(':')
        val local = namespace == namespaces.target
        if (sameDocument || namespace !in namespaces.imported) {
            // No imported element to point at: the id is local when the namespace is the
            // document's own, otherwise it is kept as written.
            return if (local) Target(id, null) else Target(text, null)
        }
        // An imported namespace: `id` may name an element of that document.
        val imported = importedElementIri(namespace, id, namespaces.baseIri)
        // A namespace that is both this document's own and imported resolves locally
        // first, with the imported element as the fallback.
        return when {
            local -> Target(id, imported)
            imported != null -> Target(null, imported)
            else -> {
                // No IRI could be made for the imported element.
                Target(text, null)
            }
        }
    }

    /** The document's target namespace and the namespaces it imports. */
    private class DocumentNamespaces(val baseIri: String) {
        /**
         * Stays null when definitions has no targetNamespace, and then no prefixed id counts as
         * local.
         */
        var target: String? = null
        val imported = mutableSetOf<String>()
    }

    /** Class name for an element's local name: the first letter is capitalised. */
    private fun toClassName(localName: String): String =
        if (localName.isBlank()) localName
        else localName.replaceFirstChar { if (localName.any { c -> c.isUpperCase() } && !it.isLowerCase()) it.toString() else it.titlecase() }

    // id is an id in this file and imported an IRI in another document; resolveReference never
    // returns both as null.
    private class Target(val id: String?, val imported: IRI?)

    // Numbers that fail to parse become 0 or 0.0, booleans are compared without case and anything
    // but true or false becomes false; non-primitive or unknown properties give plain string
    // literals.
    private fun literalFor(prop: MetaProperty?, value: String): Literal {
        if (prop == null || prop.typeKind != TypeKind.PRIMITIVE) return vf.createLiteral(value)
        return when (prop.typeName) {
            "UnlimitedNatural", "Natural", "Integer" -> vf.createLiteral(value.toLongOrNull() ?: 0L)
            "Real" -> vf.createLiteral(value.toDoubleOrNull() ?: 0.0)
            "Boolean" -> vf.createLiteral(value.lowercase().toBooleanStrictOrNull() ?: false)
            else -> vf.createLiteral(value)
        }
    }

    /**
     * A reference statement recorded for checking once the walk is done.
     *
     * [elsewhere] is set when the id also names an element of an imported document; a
     * reference whose target is missing here is then re-pointed at that element's IRI.
     */
    private data class Reference(
        val subject: IRI,
        val predicate: IRI,
        val target: IRI,
        val propertyName: String,
        val declaredType: String,
        val elsewhere: IRI? = null,
    )

    companion object {

        /**
         * IRI of an element of an imported document: the namespace resolved against the
         * document's base, joined to the id with `#` unless it already ends in `#` or `/`.
         * `null` where the namespace cannot be resolved or the result is no valid IRI.
         */
        fun importedElementIri(namespace: String, id: String, baseIri: String): IRI? {
            // A namespace that is already an absolute URI resolves to itself, while a relative one
            // such as other.bpmn is resolved against the normalised base.
            val resolved = runCatching {
                URI(UriUtil.normalizeBase(baseIri)).resolve(namespace.trim()).toString()
            }.getOrNull() ?: return null
            val sep = if (resolved.endsWith("#") || resolved.endsWith("/")) "" else "#"
            return runCatching {
                SimpleValueFactory.getInstance().createIRI(resolved + sep + id)
            }.getOrNull()
        }
    }

    // One open element: processed false marks a skipped element, hasChild records whether any
    // child element, skipped or not, opened inside it, and text collects its character data.
    private data class ElementCtx(
        val processed: Boolean,
        val pkgKey: String,
        val className: String,
        val iri: IRI,
        var hasChild: Boolean = false,
        val text: StringBuilder = StringBuilder(),
        val isTextRef: Boolean = false,
        val textRefParent: ElementCtx? = null,
        val textRefProp: MetaProperty? = null,
        val textRefNs: NamespaceContext? = null
    ) {
        companion object {
            /**
             * Shared IRI for text-reference contexts, which never add statements about themselves.
             */
            private val DUMMY_IRI = SimpleValueFactory.getInstance().createIRI("urn:ignored:dummy")

            /**
             * Each skipped context gets a fresh random IRI; its other fields stay empty, and since
             * it is not processed it is never chosen as a parent.
             */
            fun ignored() = ElementCtx(false, "", "", SimpleValueFactory.getInstance().createIRI("urn:ignored:${UUID.randomUUID()}"))
            /**
             * Copies the parent's package and class, so the context reports the owner's class, and
             * keeps the parent, property and namespace context for resolution at the end event.
             */
            fun textRef(parent: ElementCtx, prop: MetaProperty, ns: NamespaceContext) = ElementCtx(
                processed = true,
                pkgKey = parent.pkgKey,
                className = parent.className,
                iri = DUMMY_IRI,
                isTextRef = true,
                textRefParent = parent,
                textRefProp = prop,
                textRefNs = ns
            )
        }
    }
}
