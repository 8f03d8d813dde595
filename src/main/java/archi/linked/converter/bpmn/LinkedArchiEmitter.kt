/*
 * Converts an RDF form of a BPMN model, whose subjects carry rdf:type IRIs in the BPMN namespaces,
 * into four named graphs: semantic, model (folders and model entity), views and provenance. emit
 * splits the input subjects into diagram-interchange subjects and semantic ones and builds one
 * remap table from input subject to minted IRI. It then copies triples through that table, adds
 * folder listings through emitFolderMember, writes diagram geometry, and finishes with provenance
 * and metadata before returning the built Model. Folder positions, listed folder members, listed
 * folder children and lastEmittedIds live on the instance. Repeated emit calls with the same model
 * id therefore continue numbering instead of restarting, and they do not list again what was
 * already listed.
 */
package archi.linked.converter.bpmn

import archi.linked.converter.bpmn.extension.BpmnExtensionParser
import archi.linked.converter.bpmn.extension.ExtensionEmitter
import archi.linked.converter.core.Conformance
import archi.linked.converter.core.ConversionProvenance
import archi.linked.converter.core.GitProvenance
import archi.linked.converter.core.IriMinting
import archi.linked.converter.core.ModelIdentity
import archi.linked.converter.core.ModelMetadata
import archi.linked.converter.core.PartIri
import archi.linked.converter.core.ShapeRegistry
import archi.linked.converter.core.Succession
import archi.linked.converter.core.extension.ExtensionAssertionEmitter
import java.io.File
import javax.xml.parsers.DocumentBuilderFactory
import org.eclipse.rdf4j.model.IRI
import org.eclipse.rdf4j.model.Literal
import org.eclipse.rdf4j.model.Model
import org.eclipse.rdf4j.model.Value
import org.eclipse.rdf4j.model.ValueFactory
import org.eclipse.rdf4j.model.impl.SimpleValueFactory
import org.eclipse.rdf4j.model.util.ModelBuilder
import org.eclipse.rdf4j.model.vocabulary.DCTERMS
import org.eclipse.rdf4j.model.vocabulary.OWL
import org.eclipse.rdf4j.model.vocabulary.RDF
import org.eclipse.rdf4j.model.vocabulary.SKOS
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.w3c.dom.Document
import org.w3c.dom.Element

/**
 * Converts a BPMN CMOF model into the linked-archi graphs:
 *   1. Mints an IRI for every semantic subject (element or relationship).
 *   2. Mints view, node, link and label IRIs for the bpmndi subjects.
 *   3. Copies the semantic triples into the semantic graph with remapped
 *      subjects and objects, adding arch: typing and relationship triples.
 *   4. Writes folders, the views graph (when DI is included) and provenance.
 */
class LinkedArchiEmitter(
    private val metaModel: MetaModel,
    private val report: (String) -> Unit = {},
) {

    // Used for the summary warning and the extension-data messages; each warning is also passed to
    // report, so a caller that supplies report sees the same text.
    private val log: Logger = LoggerFactory.getLogger(LinkedArchiEmitter::class.java)


    // Converts a name value into a language-tagged label. IRIs and blank nodes pass through, and a
    // literal that already has a language tag is kept. Any other literal is rebuilt from its
    // string value with opts.labelLanguage, which drops any datatype it had. Example: the plain
    // literal "Check order" becomes "Check order"@en when labelLanguage is "en". vf is declared
    // further down, but it is set during construction, before emit can reach this method.
    private fun asLangLabel(v: Value, opts: ConversionOptions): Value {
        if (v !is Literal) return v
        return if (v.language.isPresent) v
        else vf.createLiteral(v.stringValue(), opts.labelLanguage)
    }

    // Shared by emit and every helper, so all IRIs and literals in one output come from the same
    // factory.
    private val vf: ValueFactory = SimpleValueFactory.getInstance()

    /**
     * Per-model folder position counters, kept across emits so a later
     * emit for the same model id continues the numbering.
     */
    private val positionsByModel: MutableMap<String, Map<IRI, Int>> = mutableMapOf()

    /**
     * After [emit], holds a map from bpmn:id → IRI for every element/relationship
     * resource emitted into the semantic graph.
     */
    var lastEmittedIds: Map<String, IRI> = emptyMap()
        // Only emit assigns this, and it replaces the whole map on every call, so after several
        // emits it holds only the ids of the most recent one.
        private set
    // Keyed by model id, and each set holds (folder, member) pairs. emit passes the set for the
    // current model to emitFolderMember, which uses add() to decide whether a member still needs a
    // schema:ListItem. Because the set outlives a single call, a second emit for the same model id
    // writes no duplicate list entries for members listed before.
    private val membersByModel: MutableMap<String, MutableSet<Pair<IRI, IRI>>> = mutableMapOf()

    /** Set of model ids for which the child folders have already been listed. */
    private val foldersListedFor: MutableSet<String> = mutableSetOf()

    // Everything written goes into one ModelBuilder, and only its build() result is returned. The
    // class-level maps are updated as a side effect. The semantic remap loop must run before the
    // diagram loop, because a view IRI can be taken from remap for a process. Both loops must
    // finish before any triple is copied, since every subject and object is rewritten through
    // remap. opts.inputFile is parsed a second time as XML for extension data and metadata.
    fun emit(cmofModel: Model, opts: ConversionOptions): Model {
        // Every minted IRI in this call derives from baseIri, the "bpmn" format segment and
        // modelId. Emitting the same input under another modelId therefore gives disjoint IRIs.
        val mint = IriMinting(
            vf = vf,
            baseIri = opts.baseIri,
            formatSegment = "bpmn",
            modelId = opts.modelId,
        )

        // Core and visual namespaces are used both as fallback bases for vocabIri and as the
        // declared arch / archvis prefixes.
        val ns = opts.nsCore
        val nsVis = opts.nsCoreVis

        // Class IRIs (always the same regardless of input shape). Routed
        // through the type mapping so a swapped-vocab solution can override.
        val directTriplesWithoutPredicate = mutableSetOf<String>()
        // vocabIri receives the prefixed name and a default full IRI built from the namespace. The
        // IRI it returns is the one used, so the type mapping decides the final class and property
        // IRIs.
        val archElement = vf.createIRI(opts.typeMapping.vocabIri("arch:Element", "${ns}Element"))
        val archDiagram = vf.createIRI(opts.typeMapping.vocabIri("arch:Diagram", "${ns}Diagram"))
        val archView = vf.createIRI(opts.typeMapping.vocabIri("arch:View", "${ns}View"))
        val archModel = vf.createIRI(opts.typeMapping.vocabIri("arch:Model", "${ns}Model"))
        val archQualifiedRelationship =
            vf.createIRI(opts.typeMapping.vocabIri("arch:QualifiedRelationship", "${ns}QualifiedRelationship"))
        val archModelConcept =
            vf.createIRI(opts.typeMapping.vocabIri("arch:ModelConcept", "${ns}ModelConcept"))
        val archInModel =
            vf.createIRI(opts.typeMapping.vocabIri("arch:inModel", "${ns}inModel"))
        val archInView =
            vf.createIRI(opts.typeMapping.vocabIri("arch:inView", "${ns}inView"))
        val archHasQualifiedRelationship =
            vf.createIRI(opts.typeMapping.vocabIri("arch:hasQualifiedRelationship", "${ns}hasQualifiedRelationship"))
        // Built directly in the RDF namespace rather than through the type mapping, so a mapping
        // cannot rename it.
        val rdfReifies = vf.createIRI("http://www.w3.org/1999/02/22-rdf-syntax-ns#", "reifies")
        val archViewConformsToViewpoint =
            vf.createIRI(opts.typeMapping.vocabIri("arch:viewConformsToViewpoint", "${ns}viewConformsToViewpoint"))
        val archModelConformsToMetamodel =
            vf.createIRI(opts.typeMapping.vocabIri("arch:modelConformsToMetamodel", "${ns}modelConformsToMetamodel"))
        val archRelSource = vf.createIRI(opts.typeMapping.vocabIri("arch:source", "${ns}source"))
        val archRelTarget = vf.createIRI(opts.typeMapping.vocabIri("arch:target", "${ns}target"))
        val archvisArchNode = vf.createIRI(opts.typeMapping.vocabIri("archvis:ArchNode", "${nsVis}ArchNode"))
        val archvisLabelNode = vf.createIRI(opts.typeMapping.vocabIri("archvis:LabelNode", "${nsVis}LabelNode"))
        val archvisLabel = vf.createIRI(opts.typeMapping.vocabIri("archvis:label", "${nsVis}label"))
        val archvisLink = vf.createIRI(opts.typeMapping.vocabIri("archvis:Link", "${nsVis}Link"))
        val archvisArchElement =
            vf.createIRI(opts.typeMapping.vocabIri("archvis:archElement", "${nsVis}archElement"))
        val archvisArchRelationship =
            vf.createIRI(opts.typeMapping.vocabIri("archvis:archRelationship", "${nsVis}archRelationship"))
        val archvisSource =
            vf.createIRI(opts.typeMapping.vocabIri("archvis:source", "${nsVis}source"))
        val archvisTarget =
            vf.createIRI(opts.typeMapping.vocabIri("archvis:target", "${nsVis}target"))
        val archvisBoundsX =
            vf.createIRI(opts.typeMapping.vocabIri("archvis:bounds-x", "${nsVis}bounds-x"))
        val archvisBoundsY =
            vf.createIRI(opts.typeMapping.vocabIri("archvis:bounds-y", "${nsVis}bounds-y"))
        val archvisBoundsW =
            vf.createIRI(opts.typeMapping.vocabIri("archvis:bounds-w", "${nsVis}bounds-w"))
        val archvisBoundsH =
            vf.createIRI(opts.typeMapping.vocabIri("archvis:bounds-h", "${nsVis}bounds-h"))
        val archvisPoints =
            vf.createIRI(opts.typeMapping.vocabIri("archvis:points", "${nsVis}points"))
        // Route vocabulary. The route nodes are cons-cells linked by
        // rdf:first/rdf:rest.
        val archvisPointList =
            vf.createIRI(opts.typeMapping.vocabIri("archvis:pointList", "${nsVis}pointList"))
        val archvisPointListPoint =
            vf.createIRI(opts.typeMapping.vocabIri("archvis:pointListPoint", "${nsVis}pointListPoint"))
        val archvisPointX =
            vf.createIRI(opts.typeMapping.vocabIri("archvis:point-x", "${nsVis}point-x"))
        val archvisPointY =
            vf.createIRI(opts.typeMapping.vocabIri("archvis:point-y", "${nsVis}point-y"))

        // Fixed Dublin Core IRI used for folder parentage, membership and diagram-to-model links;
        // the type mapping does not change it.
        val dctIsPartOf = vf.createIRI("http://purl.org/dc/terms/isPartOf")

        // BPMN ontology terms we need to locate in the CMOF input.
        val dctSource = vf.createIRI("http://purl.org/dc/terms/source")
        // Input vocabulary. These IRIs are compared against the input predicates and are never
        // rewritten by the mapping.
        val bpmnId = vf.createIRI("https://meta.linked.archi/bpmn/onto#", "id")
        val bpmnName = vf.createIRI("https://meta.linked.archi/bpmn/onto#", "name")
        val bpmnSourceRef = vf.createIRI("https://meta.linked.archi/bpmn/onto#", "sourceRef")
        val bpmnTargetRef = vf.createIRI("https://meta.linked.archi/bpmn/onto#", "targetRef")

        // Output graphs.
        val gSemantic = mint.semanticGraphIri()
        // Four target graphs. Each add below names the graph explicitly, so whether a triple is
        // semantic, structural, visual or provenance is decided where it is written.
        val gModel = mint.modelGraphIri()
        val gViews = mint.viewsGraphIri()
        val gProv = mint.provenanceGraphIri()
        val modelIri = mint.modelIri()

        // Holds claimed shape IRIs for the nodes and links minted in the diagram loop; claim
        // receives the IRI together with the diagram subject's local name.
        val shapes = ShapeRegistry()

        // ModelBuilder keeps the current graph and the current subject as mutable state. That is
        // why every write below first calls namedGraph and then subject: relying on a selection
        // left over from a previous write could send a triple to the wrong graph.
        val mb = ModelBuilder()
        mb.setNamespace("arch", ns)
        mb.setNamespace("archvis", nsVis)
        mb.setNamespace("bpmn", "https://meta.linked.archi/bpmn/onto#")
        mb.setNamespace("bpmndi", "https://meta.linked.archi/bpmn/di#")
        mb.setNamespace("bpmnvp", opts.nsBpmnViewpoints)
        mb.setNamespace("vann", "http://purl.org/vocab/vann/")
        mb.setNamespace("di", "https://meta.linked.archi/bpmn/di-core#")
        mb.setNamespace("dc", "https://meta.linked.archi/bpmn/dc#")
        mb.setNamespace("infra", "https://meta.linked.archi/bpmn/infra#")
        mb.setNamespace("rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#")
        mb.setNamespace("rdfs", "http://www.w3.org/2000/01/rdf-schema#")
        mb.setNamespace("skos", "http://www.w3.org/2004/02/skos/core#")
        mb.setNamespace("dct", "http://purl.org/dc/terms/")
        mb.setNamespace("adms", "http://www.w3.org/ns/adms#")
        mb.setNamespace("schema", "https://schema.org/")
        // Prefixes only affect serialisation. Mapping prefixes are set afterwards, so a mapping
        // prefix with the same name replaces the default declared here.
        mb.setNamespace("prov", "http://www.w3.org/ns/prov#")
        // Namespaces declared by the type mapping.
        for ((prefix, uri) in opts.typeMapping.namespaces) mb.setNamespace(prefix, uri)

        // -------- Split subjects into bpmndi and semantic ones --------
        val bpmndiSubjects: Set<IRI> = cmofModel
            .subjects()
            .filterIsInstance<IRI>()
            .filter { isBpmnDiSubject(cmofModel, it) }
            .toSet()

        // Blank-node subjects are filtered out of both lists, so their triples are neither copied
        // nor remapped. A subject counts as diagram interchange if any of its types is in a DI
        // namespace; every other IRI subject is semantic.
        val semanticSubjects: List<IRI> = cmofModel
            .subjects()
            .filterIsInstance<IRI>()
            .filter { it !in bpmndiSubjects }

        // -------- IRI remap table: CMOF source subject → minted IRI --------
        val remap = mutableMapOf<IRI, IRI>()

        // rawId → minted IRI: used to key view nodes to the right semantic element.
        val iriByBpmnId = mutableMapOf<String, IRI>()

        // Mints one IRI per semantic subject. The bpmn:id value is preferred to the input IRI, so
        // the minted IRI follows the XML id. Example: a subject ...#Task_1 with bpmn:id "Task_1"
        // and type Task gets mint.elementIri("Task_1"). If two subjects share a raw id, the later
        // one overwrites the iriByBpmnId entry.
        for (subj in semanticSubjects) {
            // Resolve the raw bpmn:id for this entry (falls back to the CMOF
            // subject's local name).
            val rawId: String = cmofModel
                .filter(subj, bpmnId, null)
                .objects()
                .firstOrNull()
                ?.stringValue()
                ?: subj.localName

            // Determine element vs. relationship from the rdf:type present in the CMOF.
            val types = cmofModel
                .filter(subj, RDF.TYPE, null)
                .objects()
                .filterIsInstance<IRI>()

            // A subject is a relationship when any of its types has relationship ends in the
            // metamodel. The same test is repeated in the copy loop, so both loops classify a
            // subject the same way.
            val isRel = types.any { metaModel.relationshipEnds(it.localName) != null }
            // The relationship or element choice only affects which mint method runs. Both IRIs
            // are keyed by the raw id.
            val iri = if (isRel) mint.relationshipIri(rawId) else mint.elementIri(rawId)
            // Extension data and index assertions resolve their targets by bpmn:id through this
            // map.
            iriByBpmnId[rawId] = iri
            // From here on, any triple whose subject or object is this input subject is rewritten
            // to the minted IRI.
            remap[subj] = iri
        }

        // Expose the id → IRI map to the caller.
        lastEmittedIds = iriByBpmnId.toMap()

        // -------- bpmndi structural pass: build remap for di:/dc: subjects --------

        // di: property IRIs we need for structural traversal.
        val bpmndiPlane = vf.createIRI("https://meta.linked.archi/bpmn/di#", "plane")
        // Links a plane to each shape and edge drawn on it. The nested loop below uses it to reach
        // every child of the diagram.
        val diPlaneElement = vf.createIRI("https://meta.linked.archi/bpmn/di-core#", "planeElement")
        // Links a shape or edge to its label subject.
        val diLabel = vf.createIRI("https://meta.linked.archi/bpmn/di#", "label")
        // Maps bpmndi subjects (edges, shapes, labels) to their raw diagram subject.
        val diSubjToDiagramIri = mutableMapOf<IRI, IRI>()
        // Maps label subjects to the raw bpmndi subject of the shape or edge that owns them.
        val diLabelParent = mutableMapOf<IRI, IRI>()

        // Used to walk from a collaboration shown on a plane to the processes of its participants.
        val bpmnParticipants = vf.createIRI("https://meta.linked.archi/bpmn/onto#", "participants")
        val bpmnProcessRef = vf.createIRI("https://meta.linked.archi/bpmn/onto#", "processRef")
        // Per-view viewpoint IRI: view IRI → bpmnvp: IRI, derived from the type
        // of the element the diagram's plane depicts.
        val viewpointByView = mutableMapOf<IRI, IRI>()
        // Handles subjects whose type local name is BPMNDiagram, whatever their namespace, in the
        // order bpmndiSubjects iterates. For each one the loop decides the view IRI, the viewpoint
        // and the IRIs of every plane, shape, edge and label below it.
        for (diagramSubj in bpmndiSubjects.filter { s ->
            cmofModel.filter(s, RDF.TYPE, null).objects().filterIsInstance<IRI>()
                .any { it.localName == "BPMNDiagram" }
        }) {
            // The view IRI comes from the index's viewId when there is one,
            // else from the process the plane's participants reference, else
            // from the diagram's local name.
            val indexViewId = opts.metadata?.viewId
            // Used for minting only when there is neither an index view id nor a referenced
            // process.
            val diagramBpmnId = indexViewId ?: diagramSubj.localName
            // The plane's bpmnElement names the semantic element (process, collaboration or
            // choreography) that the diagram shows.
            val bpmndiPlaneElem = vf.createIRI("https://meta.linked.archi/bpmn/di#", "bpmnElement")
            // Only the first plane decides processId and the viewpoint; the loop further down
            // still remaps every plane.
            val plane = cmofModel.filter(diagramSubj, bpmndiPlane, null).objects()
                .filterIsInstance<IRI>().firstOrNull()
            // This is a raw input IRI, not yet remapped, because its own types and participants
            // are read from the input model.
            val planeElement = plane
                ?.let { cmofModel.filter(it, bpmndiPlaneElem, null).objects().filterIsInstance<IRI>().firstOrNull() }
            // Example: the plane shows Collaboration_1, whose participant Participant_1 has
            // processRef Process_1. remap already holds Process_1 from the semantic loop, so the
            // result is the element IRI of Process_1. In that case the view shares that IRI, and
            // diagram triples land on the process's subject. The result is null when the plane
            // shows a process directly, because that subject has no participants.
            val processId = planeElement
                ?.let { collab ->
                    // Follow `bpmn:participants` / `bpmn:processRef` to the
                    // first process that already has a minted IRI.
                    cmofModel.filter(collab, bpmnParticipants, null).objects()
                        .filterIsInstance<IRI>()
                        .firstNotNullOfOrNull { part ->
                            cmofModel.filter(part, bpmnProcessRef, null).objects()
                                .filterIsInstance<IRI>()
                                .firstNotNullOfOrNull { remap[it] }
                        }
                }
            // Precedence: an index view id wins, then the referenced process, then a view minted
            // from the diagram's local name.
            val diagramIri = when {
                indexViewId != null -> mint.viewIri(indexViewId)
                processId != null -> processId
                else -> mint.viewIri(diagramBpmnId)
            }
            // Registered before the children so that, when diagram triples are copied later,
            // subject and objects resolve to the same view IRI.
            remap[diagramSubj] = diagramIri
            // The viewpoint comes from the local names of the depicted element's types. Example: a
            // plane showing a Collaboration gives nsBpmnViewpoints + "CollaborationDiagram". No
            // entry is stored when no type matches.
            bpmnViewpointIri(
                planeElement?.let { cmofModel.filter(it, RDF.TYPE, null).objects().filterIsInstance<IRI>().map { t -> t.localName } } ?: emptyList()
            , opts.nsBpmnViewpoints)?.let { viewpointByView[diagramIri] = vf.createIRI(it) }
            // Every plane of the diagram is walked, not only the first. All of them map to the
            // same view IRI.
            for (planeSubj in cmofModel.filter(diagramSubj, bpmndiPlane, null).objects().filterIsInstance<IRI>()) {
                remap[planeSubj] = diagramIri  // plane → same view IRI as its diagram
                // Each plane child becomes a link if it is typed BPMNEdge and a node otherwise,
                // minted under the view IRI.
                for (childSubj in cmofModel.filter(planeSubj, diPlaneElement, null).objects().filterIsInstance<IRI>()) {
                    // Determine whether this child is an edge or a shape from CMOF types.
                    val childTypes = cmofModel.filter(childSubj, RDF.TYPE, null).objects()
                        .filterIsInstance<IRI>()
                    // The local name of the DI subject is used, not a bpmn:id value, so node and
                    // link IRIs follow the input subject names.
                    val childBpmnId = childSubj.localName
                    // Only the edge type is checked, so shapes and any other child types all
                    // become nodes.
                    val newChildIri = if (childTypes.any { it.localName == "BPMNEdge" }) {
                        mint.linkIri(diagramIri, childBpmnId)
                    } else {
                        mint.nodeIri(diagramIri, childBpmnId)
                    }
                    // Pre-claim so a coincident minting site in the shape
                    // registry can't be handed the same IRI.
                    shapes.claim(newChildIri, childBpmnId)
                    // Registered here so that the shape and edge references from labels and link
                    // endpoints remap later.
                    remap[childSubj] = newChildIri
                    // Stores the raw diagram subject; it is remapped only when the views graph is
                    // written.
                    diSubjToDiagramIri[childSubj] = diagramSubj
                    // Labels get their own IRIs under the child's label
                    // sub-path and remember their parent shape or edge.
                    for (labelSubj in cmofModel.filter(childSubj, diLabel, null).objects().filterIsInstance<IRI>()) {
                        // The label IRI depends only on the owning child's IRI.
                        val newLabelIri = PartIri.label(newChildIri)
                        remap[labelSubj] = newLabelIri
                        diSubjToDiagramIri[labelSubj] = diagramSubj
                        diLabelParent[labelSubj] = childSubj   // raw bpmndi subject; remapped during label emission.
                    }
                }
            }
        }

        // -------- Semantic graph: owl:Ontology declaration --------
        if (opts.emitOntologyImports) {
            // Declares the model IRI as an ontology in the semantic graph that imports the BPMN
            // suite, only when requested.
            mb.namedGraph(gSemantic)
                .subject(modelIri)
                .add(RDF.TYPE, OWL.ONTOLOGY)
                .add(OWL.IMPORTS, vf.createIRI("https://meta.linked.archi/bpmn/suite#"))
        }

        // -------- folder structure + per-folder position counters --------
        val folders = FolderStructure(opts.baseIri, opts)
        // Seed the position counters from the previous emit for this model
        // id (empty on a first emit).
        positionsByModel[opts.modelId]?.let { folders.memberPositions += it }
        // Built from nsCore directly, not through the type mapping, unlike the arch: terms above.
        val archFolder = vf.createIRI(opts.nsCore + "Folder")
        val schemaName = vf.createIRI("https://schema.org/name")
        val schemaItemListElement = vf.createIRI("https://schema.org/itemListElement")
        val schemaListItem = vf.createIRI("https://schema.org/ListItem")
        val schemaPosition = vf.createIRI("https://schema.org/position")
        val schemaItem = vf.createIRI("https://schema.org/item")

        // Folder children are listed only once per model id.
        val listChildFolders = foldersListedFor.add(opts.modelId)
        // foldersListedFor.add returned true only the first time this model id was seen, so
        // schema:itemListElement entries for child folders are written once per model id. Each
        // folder's type, name and dct:isPartOf are still written on every emit. A folder without a
        // parent is attached to the model IRI.
        for (f in folders.allFolders) {
            mb.namedGraph(gModel)
                .subject(f.iri)
                .add(RDF.TYPE, archFolder)
                .add(schemaName, vf.createLiteral(f.name))
                .add(dctIsPartOf, f.parentIri ?: modelIri)
            // Child positions start at 1. Example: the third child of a folder gets
            // schema:position 3, and a list item IRI derived from the folder and child IRIs.
            if (listChildFolders) {
                f.children.forEachIndexed { idx, child ->
                    val li = PartIri.listItem(f.iri, child.iri)
                    mb.namedGraph(gModel).subject(f.iri).add(schemaItemListElement, li)
                    mb.namedGraph(gModel).subject(li)
                        .add(RDF.TYPE, schemaListItem)
                        .add(schemaPosition, vf.createLiteral(idx + 1))
                        .add(schemaItem, child.iri)
                }
            }
        }
        // (folder, member) pairs already listed for this model id; a member
        // listed before only gets its dct:isPartOf edge again.
        val listedMembers = membersByModel.getOrPut(opts.modelId) { mutableSetOf() }
        // May be null when the file cannot be parsed. Extension data then logs a warning and
        // returns, and the metadata falls back to the file name only.
        val doc = parseDom(opts.inputFile)

        // Every CMOF triple of a semantic subject lands in the semantic graph
        // with remapped subject and object, except:
        //   • rdf:type is replaced by the mapped type when the mapping has one;
        //   • bpmn:id becomes dct:identifier when identifiers are emitted;
        //   • bpmn:name also yields a skos:prefLabel when enabled;
        //   • the relationship's source/target predicates are dropped unless
        //     emitBpmnSourceTarget is set.
        val dualTypedConcepts = mutableSetOf<IRI>()
        // Second pass over the same semantic subjects. remap is complete by now, so every object
        // pointing at another input subject is rewritten as well.
        for (subj in semanticSubjects) {
            // Always found in remap, because the first loop registered every semantic subject.
            val mappedSubj = remapIri(remap, subj)
            // Collected to a list because it is scanned several times: relationship test, ends,
            // container test and type key.
            val types = cmofModel.filter(subj, RDF.TYPE, null).objects()
                .filterIsInstance<IRI>().toList()
            // Same test as in the minting loop, so a subject minted as a relationship is also
            // written as one here.
            val isBpmnRelationship = types.any { metaModel.relationshipEnds(it.localName) != null }
            // Source/target predicates of the relationship type, defaulting to
            // bpmn:sourceRef / bpmn:targetRef.
            val ends = types.firstNotNullOfOrNull { metaModel.relationshipEnds(it.localName) }
                ?.let { vf.createIRI("https://meta.linked.archi/bpmn/onto#", it.first) to vf.createIRI("https://meta.linked.archi/bpmn/onto#", it.second) }
            // Only the relationship's own end predicates are dropped or turned into arch:source /
            // arch:target. Non-relationships fall back to sourceRef / targetRef, so those
            // predicates are dropped for them too unless emitBpmnSourceTarget is set.
            val endSource = ends?.first ?: bpmnSourceRef
            // Target end, resolved the same way as the source end.
            val endTarget = ends?.second ?: bpmnTargetRef
            // Document containers (Definitions, Import) are not typed as arch:Element.
            val isDocumentContainer = types.any { it.stringValue() in DOCUMENT_CONTAINER_TYPES }

            // Mapping key: the first type's local name with a lowercase first letter.
            val typeKey = types.firstOrNull()?.localName?.replaceFirstChar { it.lowercaseChar() }
            // Example: a first type of bpmn:SequenceFlow gives the key "sequenceFlow". It is
            // looked up as a relationship class when the subject is a relationship and as an
            // element class otherwise. Only the first type in iteration order is used, so a
            // subject with several types is mapped by one of them.
            val mappedType = when {
                isBpmnRelationship -> typeKey?.let { opts.typeMapping.relationshipClassIriOrNull(it)?.let { iri -> vf.createIRI(iri) } }
                typeKey != null -> opts.typeMapping.elementClassIriOrNull(typeKey)?.let { iri -> vf.createIRI(iri) }
                else -> null
            }

            // Each input triple of the subject is handled by exactly one branch. Branches ending
            // in continue write their own triple; the rest fall through and write predicate and
            // remapped value below.
            for (stmt in cmofModel.filter(subj, null, null)) {
                val v: Value = when {
                    // With a mapped type, every input rdf:type triple is replaced by the same
                    // mapped type triple. Since a Model holds no duplicate statements, several
                    // input types collapse into one.
                    stmt.predicate == RDF.TYPE && mappedType != null ->
                        { mb.namedGraph(gSemantic).subject(mappedSubj).add(RDF.TYPE, mappedType); continue }
                    // Without a mapped type, the input type is kept. remapValue only changes it if
                    // the type IRI happens to be a remapped subject.
                    stmt.predicate == RDF.TYPE -> remapValue(remap, stmt.`object`)
                    // Only the predicate changes; the id literal is copied as it is.
                    opts.emitIdentifiers && stmt.predicate == bpmnId ->
                        // The raw bpmn:id as dct:identifier.
                        { mb.namedGraph(gSemantic).subject(mappedSubj).add(DCTERMS.IDENTIFIER, remapValue(remap, stmt.`object`)); continue }
                    // Kept under the bpmn:id predicate so the id survives in either mode.
                    !opts.emitIdentifiers && stmt.predicate == bpmnId ->
                        // Otherwise the raw bpmn:id passes through unchanged.
                        { mb.namedGraph(gSemantic).subject(mappedSubj).add(stmt.predicate, remapValue(remap, stmt.`object`)); continue }
                    // The name is always kept. The optional skos:prefLabel takes the same value
                    // through asLangLabel, so an untagged name gets opts.labelLanguage.
                    stmt.predicate == bpmnName -> {
                        mb.namedGraph(gSemantic).subject(mappedSubj).add(stmt.predicate, remapValue(remap, stmt.`object`))
                        if (opts.emitSkosLabels) mb.namedGraph(gSemantic).subject(mappedSubj).add(SKOS.PREF_LABEL, asLangLabel(remapValue(remap, stmt.`object`), opts))
                        continue
                    }
                    // Raw source/target references are dropped unless
                    // emitBpmnSourceTarget is set; arch:source / arch:target
                    // below carry the endpoints.
                    (stmt.predicate == endSource || stmt.predicate == endTarget) && opts.emitBpmnSourceTarget ->
                        { mb.namedGraph(gSemantic).subject(mappedSubj).add(stmt.predicate, remapValue(remap, stmt.`object`)); continue }
                    // Without emitBpmnSourceTarget the end predicates are dropped here.
                    // Relationships get arch:source / arch:target instead; non-relationships get
                    // nothing for these predicates.
                    stmt.predicate == endSource || stmt.predicate == endTarget ->
                        continue
                    else -> remapValue(remap, stmt.`object`)
                }
                // Default branch: predicate unchanged, object rewritten when it is a remapped IRI.
                mb.namedGraph(gSemantic).subject(mappedSubj).add(stmt.predicate, v)
            }

            // Relationships go to the relationships folder, everything else
            // to the elements folder.
            val bucket = if (isBpmnRelationship) folders.relationshipsFolder else folders.elementsFolder
            // Every semantic subject, document containers included, gets a folder membership in
            // the model graph, whatever the dualTyping setting.
            emitFolderMember(listedMembers, mb, gModel, dctIsPartOf, folders, schemaItemListElement, schemaListItem, schemaPosition, schemaItem, bucket, mappedSubj)

            // Relationship-only output: dual typing, arch endpoints, optional direct triples and
            // the qualified bridge from source to relationship.
            if (isBpmnRelationship) {
                // Dual typing: arch:QualifiedRelationship + arch:ModelConcept +
                // arch:inModel on the relationship resource.
                if (opts.dualTyping) {
                    // Written in addition to the mapped or copied rdf:type, so the resource
                    // carries both vocabularies.
                    mb.namedGraph(gSemantic).subject(mappedSubj).add(RDF.TYPE, archQualifiedRelationship)
                    mb.namedGraph(gSemantic).subject(mappedSubj).add(RDF.TYPE, archModelConcept)
                    mb.namedGraph(gSemantic).subject(mappedSubj).add(archInModel, modelIri)
                    // Recorded so the shape and edge handling below writes arch:inView only for
                    // resources that have the dual typing.
                    dualTypedConcepts += mappedSubj
                }
                // arch:source / arch:target from the relationship's end predicates.
                cmofModel.filter(subj, endSource, null).objects()
                    .filterIsInstance<IRI>()
                    .forEach { src -> mb.namedGraph(gSemantic).subject(mappedSubj).add(archRelSource, remapIri(remap, src)) }
                // Every target value gets its own arch:target triple; endpoints that are not
                // semantic subjects stay unmapped.
                cmofModel.filter(subj, endTarget, null).objects()
                    .filterIsInstance<IRI>()
                    .forEach { tgt -> mb.namedGraph(gSemantic).subject(mappedSubj).add(archRelTarget, remapIri(remap, tgt)) }
                // Published (unqualified, qualified) predicate forms for a
                // BPMN ontology type.
                val bpmnConcept = (mappedType ?: types.firstOrNull())
                    ?.takeIf { it.namespace == "https://meta.linked.archi/bpmn/onto#" }
                    ?.let { MetaModel.PUBLISHED_FORMS[it.localName] }
                // Unqualified predicate: from the type mapping, else the
                // published form.
                val unqualPred: IRI? = typeKey?.let { opts.typeMapping.predicateIri(it)?.let { uri -> vf.createIRI(uri) } }
                    ?: bpmnConcept?.let { vf.createIRI("https://meta.linked.archi/bpmn/onto#", it.first) }
                // Remember types without a predicate for the summary warning below.
                if (unqualPred == null && opts.emitDirectRelationshipTriples) {
                    // Recorded only when direct triples were asked for, so the summary warning
                    // names exactly the types that were skipped.
                    typeKey?.let(directTriplesWithoutPredicate::add)
                }
                // Direct triple source → predicate → target, plus an
                // rdf:reifies triple term on the relationship resource.
                if (unqualPred != null && opts.emitDirectRelationshipTriples) {
                    // Cross product of sources and targets. Example: one source and two targets
                    // give two direct triples and two rdf:reifies triple terms on the relationship
                    // resource. Nothing is written when either end is missing.
                    cmofModel.filter(subj, endSource, null).objects()
                        .filterIsInstance<IRI>()
                        .forEach { s ->
                            cmofModel.filter(subj, endTarget, null).objects()
                                .filterIsInstance<IRI>()
                                .forEach { o ->
                                    val sIri = remapIri(remap, s)
                                    val oIri = remapIri(remap, o)
                                    // The direct triple goes on the remapped source, so it sits
                                    // next to the element's other semantic triples.
                                    mb.namedGraph(gSemantic).subject(sIri).add(unqualPred, oIri)
                                    // The triple term repeats exactly the triple written above,
                                    // which links the relationship resource to it.
                                    mb.namedGraph(gSemantic).subject(mappedSubj).add(rdfReifies,
                                        vf.createTriple(sIri, unqualPred, oIri))
                                }
                        }
                }
                // Qualified bridge from each source to the relationship
                // resource: mapped predicate, else the published form, else
                // arch:hasQualifiedRelationship under dual typing.
                val qualPred: IRI? = typeKey?.let { opts.typeMapping.qualifiedPredicateIri(it)?.let { uri -> vf.createIRI(uri) } }
                    ?: bpmnConcept?.let { vf.createIRI("https://meta.linked.archi/bpmn/onto#", it.second) }
                    ?: if (opts.dualTyping) archHasQualifiedRelationship else null
                // With no mapped predicate, no published form and no dual typing, qualPred is null
                // and no bridge is written.
                if (qualPred != null) {
                    cmofModel.filter(subj, endSource, null).objects()
                        .filterIsInstance<IRI>()
                        .forEach { s ->
                            mb.namedGraph(gSemantic).subject(remapIri(remap, s))
                                .add(qualPred, mappedSubj)
                        }
                }
            } else if (opts.dualTyping && !isDocumentContainer) {
                // Dual typing: arch:Element + arch:ModelConcept + arch:inModel
                // on every element subject except document containers.
                mb.namedGraph(gSemantic).subject(mappedSubj).add(RDF.TYPE, archElement)
                // Document containers (Definitions, Import) are excluded, so they never get
                // arch:inModel or arch:inView.
                mb.namedGraph(gSemantic).subject(mappedSubj).add(RDF.TYPE, archModelConcept)
                mb.namedGraph(gSemantic).subject(mappedSubj).add(archInModel, modelIri)
                // Only these elements and the relationships above can later receive arch:inView.
                dualTypedConcepts += mappedSubj
            }
        }

        // -------- architectureState annotations (optional) --------
        // ModelMetadata.architectureState lands on the view (or the model
        // when there is no view id); ModelMetadata.modelArchitectureState
        // lands on the model.
        run {
            // All three values are read from caller metadata; the BPMN file plays no part here.
            val meta = opts.metadata
            // Built from nsCore directly, not through vocabIri.
            val archStatePred = vf.createIRI("${ns}architectureState")
            fun ari(s: IRI, i: String) =
                mb.namedGraph(gSemantic).subject(s).add(archStatePred, vf.createIRI(i))
            // The same rule as the provenance subject below: a view id yields
            // mint.viewIri(viewId), otherwise the model IRI. Without a view id, both states end up
            // on the model.
            val viewSubject = meta?.viewId?.let(mint::viewIri) ?: modelIri
            // it.iri(ns) supplies the state's IRI under the core namespace; the triple goes to the
            // semantic graph.
            meta?.architectureState?.let { ari(viewSubject, it.iri(ns)) }
            // The model-level state always targets the model IRI, even when a view id exists.
            meta?.modelArchitectureState?.let { ari(modelIri, it.iri(ns)) }
        }

        // -------- extensionElements and index assertions --------
        if (opts.emitExtensionData) {
            // Extension entries and index assertions are resolved through iriByBpmnId. An id with
            // no minted element is handled by the emitters via the warn callback, not here.
            emitExtensionData(doc, opts, gSemantic, iriByBpmnId, mb)
            // Runs after emitExtensionData and independently of the DOM, so subject assertions are
            // written even when the file could not be parsed.
            emitSubjectAssertions(opts, gSemantic, modelIri, mint, mb)
        }

        // -------- diagram view graph --------
        if (opts.includeDi) {
            // Type IRIs for dc:Bounds and dc:Point nodes. They are used to exclude those nodes and
            // to find bounds when lifting values.
            val dcBoundsType = vf.createIRI("https://meta.linked.archi/bpmn/dc#", "Bounds")
            val dcPointType = vf.createIRI("https://meta.linked.archi/bpmn/dc#", "Point")
            // Raw DI geometry predicates, copied only when emitRawDiGeometry is on.
            val diBounds = vf.createIRI("https://meta.linked.archi/bpmn/di-core#", "bounds")
            // With raw geometry off, these predicates are left out of the copied triples, so the
            // dropped Bounds and Point subjects are not referenced from the views graph.
            val diWaypoint = vf.createIRI("https://meta.linked.archi/bpmn/di-core#", "waypoint")

            // Without raw geometry, dc:Bounds / dc:Point subjects are not
            // copied; their values are lifted onto shapes and links instead.
            val rawGeometrySubjects: Set<IRI> = if (!opts.emitRawDiGeometry)
                // Only computed when raw geometry is off. With it on, the set is empty and Bounds
                // and Point subjects are copied like any other DI subject.
                bpmndiSubjects.filter { s ->
                    cmofModel.filter(s, RDF.TYPE, null).objects()
                        .filterIsInstance<IRI>()
                        .any { it == dcBoundsType || it == dcPointType }
                }.toSet()
            else emptySet()

            // Names the semantic element a shape or edge shows. Here its values are raw input
            // IRIs, remapped only when written.
            val bpmnElement = vf.createIRI("https://meta.linked.archi/bpmn/di#", "bpmnElement")
            // An explicit edge endpoint: the source shape of the edge.
            val sourceElement = vf.createIRI("https://meta.linked.archi/bpmn/di#", "sourceElement")
            // Edge endpoint on the target side. When absent, the target is derived through the
            // relationship's target reference.
            val targetElement = vf.createIRI("https://meta.linked.archi/bpmn/di#", "targetElement")
            // Semantic element → view node of the shape depicting it, so edges
            // without explicit source/target elements can resolve their endpoints.
            val archvisView = vf.createIRI("${nsVis}view")
            // Keyed by the raw semantic IRI, because the fallback edge lookup reads raw sourceRef
            // / targetRef objects. If one element is shown by several shapes, the shape seen last
            // wins.
            val semanticElemToViewNode = mutableMapOf<IRI, IRI>()
            // Runs over all DI subjects before the main loop, so an edge can resolve its endpoints
            // whatever the order of the shapes.
            for (shapeSubj in bpmndiSubjects) {
                // Only local names are compared, so a BPMNShape type in any namespace qualifies.
                val types = cmofModel.filter(shapeSubj, RDF.TYPE, null).objects()
                    .filterIsInstance<IRI>()
                // Only shapes feed the endpoint map; edges and labels do not.
                if (types.any { it.localName == "BPMNShape" }) {
                    // Every bpmnElement value of the shape is mapped to the same node IRI.
                    val semElems = cmofModel.filter(shapeSubj, bpmnElement, null).objects()
                        .filterIsInstance<IRI>()
                    // Entries are overwritten, never merged.
                    for (semElem in semElems) {
                        // The value is the node IRI minted in the diagram loop. A shape outside
                        // any plane was never remapped and keeps its input IRI.
                        semanticElemToViewNode[semElem] = remapIri(remap, shapeSubj)
                    }
                }
            }

            // Diagrams, planes, shapes, edges, labels and, with raw geometry on, Bounds and Point
            // nodes.
            val plainSubjects = bpmndiSubjects.filter { it !in rawGeometrySubjects }
            for (subj in plainSubjects) {
                // DI subjects outside any diagram keep their input IRI, because no remap entry was
                // created for them.
                val mappedSubj = remapIri(remap, subj)
                val types = cmofModel.filter(subj, RDF.TYPE, null).objects()
                    .filterIsInstance<IRI>().toList()
                // Diagram and plane attributes go to the semantic graph;
                // shape, edge and label attributes go to the views graph.
                val isSemanticDI = types.any {
                    // Diagrams and planes share the view IRI, so their attributes sit in the
                    // semantic graph with the view's typing.
                    it.localName == "BPMNDiagram" || it.localName == "BPMNPlane"
                }
                // Shape, edge and label attributes, such as bpmnElement references, are copied to
                // the views graph under their node, link or label IRIs.
                val gAttrs = if (isSemanticDI) gSemantic else gViews
                // Copies every triple except the geometry predicates when raw geometry is off.
                // Objects are remapped, so references to semantic elements point at minted IRIs.
                for (stmt in cmofModel.filter(subj, null, null)) {
                    // With raw geometry off, bounds and waypoint links are dropped; their values
                    // are lifted onto archvis properties below.
                    if (opts.emitRawDiGeometry || (stmt.predicate != diBounds && stmt.predicate != diWaypoint)) {
                        when {
                            // Matches any predicate whose local name is "id", in any namespace,
                            // unlike the semantic path, which compares against bpmn:id only.
                            stmt.predicate.localName == "id" -> {
                                // BPMN element id → dct:identifier when
                                // emitIdentifiers, else the raw id predicate.
                                // Same rule as the semantic path above.
                                if (opts.emitIdentifiers)
                                    // The value is copied unchanged, only under dct:identifier.
                                    mb.namedGraph(gAttrs).subject(mappedSubj)
                                        .add(DCTERMS.IDENTIFIER, remapValue(remap, stmt.`object`))
                                else
                                    mb.namedGraph(gAttrs).subject(mappedSubj).add(stmt.predicate, remapValue(remap, stmt.`object`))
                            }
                            // Also matched by local name only, so any "name" predicate yields a
                            // prefLabel when enabled.
                            stmt.predicate.localName == "name" -> {
                                // The name is kept under its own predicate. The label triple below
                                // goes to the same graph.
                                mb.namedGraph(gAttrs).subject(mappedSubj).add(stmt.predicate, remapValue(remap, stmt.`object`))
                                // Uses the same label conversion as the semantic path.
                                if (opts.emitSkosLabels) mb.namedGraph(gAttrs).subject(mappedSubj).add(SKOS.PREF_LABEL, asLangLabel(remapValue(remap, stmt.`object`), opts))
                            }
                            else -> mb.namedGraph(gAttrs).subject(mappedSubj).add(stmt.predicate, remapValue(remap, stmt.`object`))
                        }
                    }
                }

                // Determine DI role from original types.
                val isBpmnDiagram = types.any { it.localName == "BPMNDiagram" }
                // Roles are tested in the order of the when below. A subject with more than one of
                // these types is handled as the first that matches.
                val isBpmnShape   = types.any { it.localName == "BPMNShape" }
                // An edge becomes an archvis:Link.
                val isBpmnEdge    = types.any { it.localName == "BPMNEdge" }
                // A label becomes an archvis:LabelNode.
                val isBpmnLabel   = types.any { it.localName == "BPMNLabel" }

                // Null for diagrams and planes, and for DI subjects not reached from any plane.
                // Those get no archvis:view triple.
                val diagramIri    = diSubjToDiagramIri[subj]?.let { remapIri(remap, it) }

                when {
                    // For a diagram whose view IRI is a process IRI, these types are added to that
                    // process subject.
                    isBpmnDiagram -> {
                        mb.namedGraph(gSemantic).subject(mappedSubj)
                            .add(RDF.TYPE, archView).add(RDF.TYPE, archDiagram)
                            .add(archInModel, modelIri)
                            .add(dctIsPartOf, modelIri)
                        // arch:viewConformsToViewpoint is semantic-graph, diagram only.
                        // Emitted when the plane's element is a Process,
                        // Collaboration or Choreography.
                        viewpointByView[mappedSubj]?.let { vp ->
                            mb.namedGraph(gSemantic).subject(mappedSubj)
                                .add(archViewConformsToViewpoint, vp)
                        }
                        // List the diagram in the views folder.
                        emitFolderMember(listedMembers, mb, gModel, dctIsPartOf,
                            folders, schemaItemListElement, schemaListItem, schemaPosition, schemaItem,
                            folders.viewsFolder, mappedSubj)
                    }
                    // Shapes become view nodes in the views graph, attached to their diagram's
                    // view.
                    isBpmnShape -> {
                        mb.namedGraph(gViews).subject(mappedSubj).add(RDF.TYPE, archvisArchNode)
                        // Skipped when the shape was not reached from a plane.
                        if (diagramIri != null) mb.namedGraph(gViews).subject(mappedSubj).add(archvisView, diagramIri)
                        // One archvis:archElement per bpmnElement.
                        val refs = cmofModel.filter(subj, bpmnElement, null).objects()
                            .filterIsInstance<IRI>()
                        // One archvis:archElement triple per bpmnElement value.
                        for (ref in refs) {
                            // A reference that is not a semantic subject stays unmapped.
                            val refIri = remapIri(remap, ref)
                            // Links the view node to the element it shows.
                            mb.namedGraph(gViews).subject(mappedSubj).add(archvisArchElement, refIri)
                            // element → view inView bridge.
                            if (diagramIri != null && refIri in dualTypedConcepts) {
                                // Written to the semantic graph, so element pages list the views
                                // they appear in. This needs dual typing, because only then is the
                                // element in dualTypedConcepts.
                                mb.namedGraph(gSemantic).subject(refIri).add(archInView, diagramIri)
                                mb.namedGraph(gViews)
                            }
                        }
                        // archvis:bounds-* lifted from the shape's dc:Bounds.
                        emitBounds(cmofModel, subj, dcBoundsType, mb, gViews, archvisBoundsX, archvisBoundsY, archvisBoundsW, archvisBoundsH, mappedSubj)
                    }
                    // Labels are written as label nodes in the views graph.
                    isBpmnLabel -> {
                        mb.namedGraph(gViews).subject(mappedSubj).add(RDF.TYPE, archvisLabelNode)
                        // Attached to the view when the label was reached from a plane.
                        if (diagramIri != null) mb.namedGraph(gViews).subject(mappedSubj).add(archvisView, diagramIri)
                        // archvis:label links the parent view node to its label node.
                        val parent = diLabelParent[subj]
                        // A label found only through the DI subject loop, not through a plane
                        // child, has no parent, so no archvis:label triple is written.
                        if (parent != null) {
                            mb.namedGraph(gViews).subject(remapIri(remap, parent))
                                .add(archvisLabel, mappedSubj)
                        }
                        // archvis:bounds-* lifted from the label's dc:Bounds.
                        emitBounds(cmofModel, subj, dcBoundsType, mb, gViews, archvisBoundsX, archvisBoundsY, archvisBoundsW, archvisBoundsH, mappedSubj)
                    }
                    // Edges become links, with an element reference, endpoints and an optional
                    // route.
                    isBpmnEdge -> {
                        mb.namedGraph(gViews).subject(mappedSubj).add(RDF.TYPE, archvisLink)
                        // Attached to the view when the edge was reached from a plane.
                        if (diagramIri != null) mb.namedGraph(gViews).subject(mappedSubj).add(archvisView, diagramIri)
                        // One archvis:archRelationship per bpmnElement.
                        val refs = cmofModel.filter(subj, bpmnElement, null).objects()
                            .filterIsInstance<IRI>()
                        // One archvis:archRelationship triple per bpmnElement value.
                        for (ref in refs) {
                            // The remapped relationship IRI.
                            val refIri = remapIri(remap, ref)
                            // Links the link to the relationship it shows.
                            mb.namedGraph(gViews).subject(mappedSubj).add(archvisArchRelationship, refIri)
                            // relationship → view inView bridge.
                            if (diagramIri != null && refIri in dualTypedConcepts) {
                                // Like the shape case, this is written only for dual-typed
                                // relationships.
                                mb.namedGraph(gSemantic).subject(refIri).add(archInView, diagramIri)
                                mb.namedGraph(gViews)
                            }
                        }
                        // Link endpoints: the explicit sourceElement/targetElement
                        // when present, otherwise the view nodes of the
                        // relationship's bpmn:sourceRef / bpmn:targetRef.
                        val explicitSrc = cmofModel.filter(subj, sourceElement, null).objects().filterIsInstance<IRI>()
                        // Read before either endpoint is written; each side falls back on its own.
                        val explicitTgt = cmofModel.filter(subj, targetElement, null).objects().filterIsInstance<IRI>()
                        // Example of the fallback: the edge shows Flow_1, whose sourceRef is
                        // Task_A, and Task_A is drawn by Shape_A. The link's archvis:source is
                        // then Shape_A's node IRI. Only bpmn:sourceRef is followed, not the
                        // type-specific end predicate, and a source with no shape yields no
                        // triple.
                        if (explicitSrc.isNotEmpty()) explicitSrc.forEach { src -> mb.namedGraph(gViews).subject(mappedSubj).add(archvisSource, remapIri(remap, src)) }
                        else
                            cmofModel.filter(subj, bpmnElement, null).objects().filterIsInstance<IRI>()
                                .forEach { te ->
                                    cmofModel.filter(te, bpmnSourceRef, null).objects().filterIsInstance<IRI>()
                                        .forEach { onto -> semanticElemToViewNode[onto]?.let { mb.namedGraph(gViews).subject(mappedSubj).add(archvisSource, it) } }
                                }
                        // Target side, mirroring the source side, with bpmn:targetRef in the
                        // fallback.
                        if (explicitTgt.isNotEmpty()) explicitTgt.forEach { tgt -> mb.namedGraph(gViews).subject(mappedSubj).add(archvisTarget, remapIri(remap, tgt)) }
                        else
                            cmofModel.filter(subj, bpmnElement, null).objects().filterIsInstance<IRI>()
                                .forEach { te ->
                                    cmofModel.filter(te, bpmnTargetRef, null).objects().filterIsInstance<IRI>()
                                        .forEach { onto -> semanticElemToViewNode[onto]?.let { mb.namedGraph(gViews).subject(mappedSubj).add(archvisTarget, it) } }
                                }
                        // archvis:points — the edge's waypoints as an rdf:List.
                        val wpNodes = cmofModel.filter(subj, vf.createIRI("https://meta.linked.archi/bpmn/di-core#", "waypoint"), null).objects()
                            .filterIsInstance<IRI>().toList()
                        // Edges without waypoints get no archvis:points.
                        if (wpNodes.isNotEmpty()) {
                            // One rdf:List cell per waypoint, each holding its point.
                            var tail: Value = RDF.NIL
                            // Built back to front, so each cell can point at the one after it.
                            // Example with three waypoints: index 2 is handled first (rest
                            // rdf:nil), then index 1 (rest cell 2), then index 0 (rest cell 1).
                            // tail ends as cell 0, the list head.
                            wpNodes.withIndex().reversed().forEach { (i, wp) ->
                                val cell = PartIri.routeCell(mappedSubj, i)
                                // Cell and point IRIs derive from the link IRI and the index, so a
                                // link's route IRIs are stable across runs with the same input
                                // order.
                                val point = PartIri.routePoint(mappedSubj, i)
                                // x and y are read from the raw Point node, even when raw geometry
                                // is off and that node is not copied.
                                lit(cmofModel, wp, "x")?.let { mb.namedGraph(gViews).subject(point).add(archvisPointX, it) }
                                lit(cmofModel, wp, "y")?.let { mb.namedGraph(gViews).subject(point).add(archvisPointY, it) }
                                // Each cell holds its point and the rest of the list.
                                mb.namedGraph(gViews).subject(cell)
                                    .add(RDF.FIRST, point)
                                    .add(RDF.REST, tail)
                                // After the last step, tail is the head cell.
                                tail = cell
                            }
                            // Points at the list head, or at the last cell built.
                            mb.namedGraph(gViews).subject(mappedSubj).add(archvisPoints, tail)
                        }
                    }
                }
            }
        }

        // -------- model entity + provenance --------
        mb.namedGraph(gModel).subject(modelIri).add(RDF.TYPE, archModel)
        // Model identity statements, each written into its own context graph.
        for (st in ModelIdentity.statements(mint, gModel, gProv)) {
            // Each statement's context names its graph, so identity triples can end up in the
            // model or the provenance graph. The cast assumes each returned statement has an IRI
            // context.
            mb.namedGraph(st.context as IRI).subject(st.subject).add(st.predicate, st.`object`)
        }
        // Conformance uses the type mapping, so a swapped vocabulary can name another metamodel.
        mb.namedGraph(gModel).subject(modelIri)
            .add(archModelConformsToMetamodel, vf.createIRI(Conformance.bpmnMetamodel(opts.typeMapping)))

        // dct:source on the view subject when there is a view id, otherwise
        // on the model subject: the git blob URL when known, else the file name.
        val provenanceSubject = opts.metadata?.viewId?.let(mint::viewIri) ?: modelIri
        // Only looked up when run provenance is given, so without it dct:source always falls back
        // to the file name literal.
        val sourceRef = opts.runProvenance?.let { GitProvenance.locate(opts.inputFile, it.commit) }
        val releasedPathUri: String? = sourceRef?.blobUrl
            ?.takeIf { it.startsWith("http://") || it.startsWith("https://") }
        // dct:source is an IRI when a web blob URL is known, otherwise a plain literal holding
        // just the input file's name, without its directory.
        mb.namedGraph(gProv)
            .subject(provenanceSubject)
            .add(dctSource, releasedPathUri?.let { vf.createIRI(it) }
                ?: vf.createLiteral(opts.inputFile.name))

        // Run provenance, emitted when the caller filled in opts.runProvenance.
        val prov = opts.runProvenance
        // Without run provenance, none of the conversion activity or bundle statements are
        // written.
        if (prov != null) {
            // Reuses the lookup from above; locate runs again only if that returned null.
            val src = sourceRef ?: GitProvenance.locate(opts.inputFile, prov.commit)
            // Every returned statement goes to the provenance graph; the contexts the statements
            // carry are ignored.
            for (st in ConversionProvenance.emit(
                provenanceGraph = gProv,
                baseIri = opts.baseIri,
                modelIri = modelIri,
                archModelIri = provenanceSubject,
                source = src,
                provenance = prov,
            )) mb.namedGraph(gProv).subject(st.subject).add(st.predicate, st.`object`)

            // One bundle per output graph (semantic / views / model).
            for (st in ConversionProvenance.emitBundles(
                provenanceGraph = gProv,
                baseIri = opts.baseIri,
                bundleGraphs = mapOf<IRI, ConversionProvenance.Content>(
                    gSemantic to ConversionProvenance.Content.Lifted(listOf(src)),
                    gViews    to ConversionProvenance.Content.Lifted(listOf(src)),
                    gModel    to ConversionProvenance.Content.Curated,
                ),
                provenance = prov,
            )) mb.namedGraph(gProv).subject(st.subject).add(st.predicate, st.`object`)
        }

        // Metadata read from the BPMN file, overlaid with the caller's metadata.
        val bpmnMeta = readBpmnMetadata(doc, opts.inputFile)
        // Metadata parsed from the BPMN file, overlaid with opts.metadata. The override rules
        // belong to mergeWith.
        val meta = bpmnMeta.mergeWith(opts.metadata)
        // Each metadata predicate can be renamed by the type mapping; the second argument is the
        // default IRI.
        val dctTitle = metaPred(opts, "title", "http://purl.org/dc/terms/title")
        // Predicate for the modified date.
        val dctModified = metaPred(opts, "modified", "http://purl.org/dc/terms/modified")
        // Predicate for the description.
        val dctDesc = metaPred(opts, "description", "http://purl.org/dc/terms/description")
        // Predicate for the version.
        val owlVersion = metaPred(opts, "version", "http://www.w3.org/2002/07/owl#versionInfo")
        // Predicate for the author.
        val metaCreator = metaPred(opts, "author", "http://purl.org/dc/terms/creator")
        // Predicate for the created date.
        val metaCreated = metaPred(opts, "created", "http://purl.org/dc/terms/created")
        // Title, created, modified and description describe the view when there is a view id,
        // otherwise the model.
        meta.title?.let { mb.namedGraph(gProv).subject(provenanceSubject).add(dctTitle, vf.createLiteral(it)) }
        // Written as a plain string literal, not a typed date.
        meta.created?.let { mb.namedGraph(gProv).subject(provenanceSubject).add(metaCreated, vf.createLiteral(it)) }
        // Also written as a plain string literal.
        meta.modified?.let { mb.namedGraph(gProv).subject(provenanceSubject).add(dctModified, vf.createLiteral(it)) }
        // The description may come from the documentation text fallback in readBpmnMetadata.
        meta.description?.let { mb.namedGraph(gProv).subject(provenanceSubject).add(dctDesc, vf.createLiteral(it)) }
        // Model title, author and version always describe the model IRI, never the view.
        meta.modelTitle?.let { mb.namedGraph(gProv).subject(modelIri).add(dctTitle, vf.createLiteral(it)) }
        // Written with the creator predicate.
        meta.author?.let { mb.namedGraph(gProv).subject(modelIri).add(metaCreator, vf.createLiteral(it)) }
        // Written with the version predicate.
        meta.version?.let { mb.namedGraph(gProv).subject(modelIri).add(owlVersion, vf.createLiteral(it)) }
        // Lifecycle state as an ADMS status IRI, when the metadata has one.
        meta.state?.let { state ->
            mb.namedGraph(gProv).subject(provenanceSubject)
                .add(vf.createIRI("http://www.w3.org/ns/adms#status"), vf.createIRI(state.admsStatus))
        }
        // Succession statements when the metadata names a successor.
        Succession.successorIri(meta, opts.baseIri, "bpmn")?.let { succ ->
            for (st in Succession.emit(gProv, provenanceSubject, succ)) {
                // Succession statements go to the provenance graph about the view or the model.
                mb.namedGraph(gProv).subject(st.subject).add(st.predicate, st.`object`)
            }
        }

        // Save updated folder positions for the next emit of this model.
        positionsByModel[opts.modelId] = folders.memberPositions

        // When direct triples were requested, report once which relationship
        // types had no predicate to write them with.
        if (opts.emitDirectRelationshipTriples && opts.directRelTriplesRequested && directTriplesWithoutPredicate.isNotEmpty()) {
            // Sorted, so the message is the same between runs. The first sorted key is quoted as
            // the key to add.
            val types = directTriplesWithoutPredicate.sorted()
            // Example: two types without a predicate produce the plural wording ("those types",
            // "them") and name the alphabetically first type as the key.
            val msg = "${opts.inputFile.name}: --emit-direct-rel-triples resolved no predicate for ${types.joinToString(", ")}, " +
                "so no direct triple and no rdf:reifies bridge was written for ${if (types.size == 1) "that type" else "those types"}. " +
                "Neither the BPMN ontology nor the type mapping gives ${if (types.size == 1) "it" else "them"} an unqualified form, " +
                "so the predicate has to be declared: add it under 'predicates:' in a --type-mapping file, keyed '${types.first()}'. " +
                "The relationship resources themselves are unaffected — arch:source and arch:target still carry every statement."
            // Logged and passed to report, once per emit, not per relationship.
            log.warn(msg)
            report(msg)
        }
        // Returns every triple of this call, in all four graphs; the builder is not kept.
        return mb.build()
    }

    /**
     * Maps the `extensionElements` of [doc] via [ExtensionEmitter] and the
     * index's assertions via [ExtensionAssertionEmitter], then logs a summary.
     */
    private fun emitExtensionData(
        doc: Document?,
        opts: ConversionOptions,
        gSemantic: IRI,
        iriByBpmnId: Map<String, IRI>,
        mb: ModelBuilder,
    ) {
        // Adds the input file name in front of each message, then logs it and passes it to report,
        // so the extension emitters' messages name the file.
        val warn: (String) -> Unit = { msg ->
            val prefixed = "${opts.inputFile.name}: $msg"
            log.warn(prefixed)
            report(prefixed)
        }
        // Without a DOM, neither extensionElements nor index assertions are written, even though
        // assertions do not come from the file.
        if (doc == null) {
            warn("Extension data was not mapped: the file could not be read as a DOM.")
            return
        }

        // ---- extensionElements ----
        val extensions = BpmnExtensionParser.parse(doc, { ns -> metaModel.packageKeyForXmlNamespace(ns) != null }, warn)
        // Sum of the counts returned by the two emitters; used only in the log summary.
        var written = 0
        // No emitter is created when the parser found nothing.
        if (!extensions.isEmpty()) {
            // Receives the global id namespace, the warn callback and the shared value factory.
            val extEmitter = ExtensionEmitter(opts.nsGlobalId, warn, vf)
            // iriByBpmnId::get returns null for ids that were not minted.
            written += extEmitter.emit(extensions, gSemantic, iriByBpmnId::get, mb)
        }

        // ---- index assertions ----
        val assertions = opts.metadata?.assertions ?: emptyList()
        // Index assertions come from caller metadata and resolve subjects by bpmn id, like the
        // extensions.
        if (assertions.isNotEmpty()) {
            // Prefixes used to expand prefixed names in the assertions; empty when absent.
            val prefixes = opts.metadata?.prefixes ?: emptyMap()
            // Its count is added to the extension count.
            written += ExtensionAssertionEmitter(prefixes, opts.nsGlobalId, warn, vf)
                .emit(assertions, gSemantic, iriByBpmnId::get, mb)
        }

        // Nothing to report when both sources were empty; a run that wrote zero triples from
        // non-empty input still logs.
        if (extensions.isEmpty() && assertions.isEmpty()) return
        // The link and property counts sum the sizes of the parser's per-key collections.
        log.info(
            "{}: mapped {} extension triple(s) from {} link(s), {} data element(s) " +
                "and {} index assertion(s)",
            opts.inputFile.name, written,
            extensions.links.values.sumOf { it.size },
            extensions.properties.values.sumOf { it.size },
            assertions.size,
        )
    }

    /**
     * Writes the index's model-level assertions to the model subject and its
     * view-level assertions to the view named by the index entry.
     */
    private fun emitSubjectAssertions(
        opts: ConversionOptions,
        gSemantic: IRI,
        modelIri: IRI,
        mint: IriMinting,
        mb: ModelBuilder,
    ) {
        // Same prefixing warn as in emitExtensionData.
        val warn: (String) -> Unit = { msg ->
            val prefixed = "${opts.inputFile.name}: $msg"
            log.warn(prefixed)
            report(prefixed)
        }

        // Both lists come from the index entry; emitting without metadata does nothing.
        val viewAssertions = opts.metadata?.viewAssertions ?: emptyList()
        // Model-level assertions target the model IRI.
        val modelAssertions = opts.metadata?.modelAssertions ?: emptyList()
        // Returns before creating an emitter when there is nothing to write.
        if (viewAssertions.isEmpty() && modelAssertions.isEmpty()) return

        // Prefixes expand prefixed names in the assertions.
        val prefixes = opts.metadata?.prefixes ?: emptyMap()
        // One emitter serves both lists.
        val emitter = ExtensionAssertionEmitter(prefixes, opts.nsGlobalId, warn, vf)

        // View-level assertions need the index entry's view id.
        val viewIri = opts.metadata?.viewId?.let(mint::viewIri)
        // With no view id, view assertions are skipped with a warning rather than moved to the
        // model.
        if (viewAssertions.isNotEmpty()) {
            if (viewIri == null)
                // The warning gives the number of skipped statements.
                warn("${viewAssertions.size} view-level statement(s) were not emitted: the index entry names no view, so there is no single view to attach them to. Move them to the model, or use the model/views schema.")
            else
                emitter.emitAbout(viewAssertions, gSemantic, viewIri, mb)
        }
        // Model assertions are written whether or not a view id exists.
        if (modelAssertions.isNotEmpty())
            emitter.emitAbout(modelAssertions, gSemantic, modelIri, mb)
    }

    /**
     * Returns true when this subject has a type in the bpmndi, di or dc
     * namespace, i.e. belongs to the diagram interchange part of the input.
     */
    private fun isBpmnDiSubject(model: Model, subj: IRI): Boolean {
        // Only IRI-valued types are checked; literal types cannot mark a subject as DI.
        val types = model.filter(subj, RDF.TYPE, null).objects()
            .filterIsInstance<IRI>()
        // Exact namespace match against three namespaces. A subject with a DI type and a semantic
        // type counts as DI and is left out of the semantic graph.
        return types.any {
            it.namespace == "https://meta.linked.archi/bpmn/di#" ||
                it.namespace == "https://meta.linked.archi/bpmn/di-core#" ||
                it.namespace == "https://meta.linked.archi/bpmn/dc#"
        }
    }

    /**
     * Parses [file] as a namespace-aware DOM, or returns null when it
     * cannot be read.
     */
    private fun parseDom(file: File): Document? = try {
        // A new factory per call, so these settings do not leak into other parsers.
        val dbf = DocumentBuilderFactory.newInstance()
        // Namespace awareness is needed, because textOf compares namespaceURI and readBpmnMetadata
        // compares localName.
        dbf.isNamespaceAware = true
        // Entity references are not expanded into text.
        dbf.isExpandEntityReferences = false
        // XXE / SSRF hardening — this reader runs over arbitrary input.
        runCatching { dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true) }
        // Each setting is in runCatching, so a parser that rejects a feature or attribute name
        // still parses the file, just without that setting.
        runCatching { dbf.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true) }
        // Sets the external DTD access attribute to an empty value; a rejection is ignored like
        // the others.
        runCatching { dbf.setAttribute("http://javax.xml.XMLConstants/property/accessExternalDTD", "") }
        // Same for external schema access.
        runCatching { dbf.setAttribute("http://javax.xml.XMLConstants/property/accessExternalSchema", "") }
        // Any exception from parsing, including missing files or malformed XML, goes to the catch
        // below.
        dbf.newDocumentBuilder().parse(file)
    } catch (ex: Exception) {
        // Logged only at debug level; emitExtensionData later warns, and the metadata falls back
        // to the file name.
        log.debug("Could not read {} as a DOM: {}", file.name, ex.message)
        // Callers treat null as no DOM.
        null
    }

    /**
     * Reads title / creator / description / version / created / modified
     * from the Dublin Core elements inside `<extensionElements>` (on the
     * definitions or a process), with the definitions' `<documentation>`
     * text as the description fallback.
     */
    private fun readBpmnMetadata(doc: Document?, file: File): ModelMetadata {
        // Without a DOM, only the file name is set; every other field is empty.
        if (doc == null) return ModelMetadata("", file.name)
        try {
            // The root element, whatever its prefix; only its children are searched.
            val defs = doc.documentElement  // bpmn:definitions (localName, ignore prefix)

            // Dublin Core metadata may sit under the definitions' or a
            // process's `<extensionElements>`; the definitions come first.
            val searchRoots = listOf(defs) + childrenOf(defs).filter { it.localName == "process" }
            // Takes the first extensionElements found, trying the definitions before processes in
            // document order. If the definitions have an extensionElements without Dublin Core
            // data, processes are not searched.
            val ext = searchRoots.firstNotNullOfOrNull { root ->
                childrenOf(root).firstOrNull { it.localName == "extensionElements" }
            }

            // Only a direct documentation child of the definitions counts. Blank text gives null.
            val docText = childrenOf(defs)
                .firstOrNull { it.localName == "documentation" }
                ?.textContent?.trim()?.takeIf { it.isNotEmpty() }

            // Title, creator and description are read from the DC elements namespace.
            val title = textOf(ext, DC_ELEMENTS, "title")
            // The creator becomes the model's author.
            val author = textOf(ext, DC_ELEMENTS, "creator")
            // The definitions' documentation is used only when no dc:description is present.
            val description = textOf(ext, DC_ELEMENTS, "description") ?: docText
            // Version, created and modified are read from the DC terms namespace.
            val version = textOf(ext, DC_TERMS, "version")
            // Created date text, as written in the file.
            val created = textOf(ext, DC_TERMS, "created")
            // Modified date text, as written in the file.
            val modified = textOf(ext, DC_TERMS, "modified")
            // Positional arguments: the four nulls fill the fields between file name and title, so
            // the argument order must follow ModelMetadata's constructor.
            return ModelMetadata(
                "", file.name, null, null, null, null,
                title, author, version, created, modified, description,
            )
        } catch (e: Exception) {
            // Any error while walking the DOM gives the same file-name-only metadata as a missing
            // DOM.
            return ModelMetadata("", file.name)
        }
    }

    /** Returns the first value of a `dc:` property on a bounds or point node, or null. */
    private fun lit(model: Model, node: IRI, prop: String): Value? =
        model.filter(node, vf.createIRI("https://meta.linked.archi/bpmn/dc#", prop), null).objects().firstOrNull()

    /**
     * Lifts onto [mappedSubj] the `archvis:bounds-x`, `archvis:bounds-y`,
     * `archvis:bounds-w` and `archvis:bounds-h` values of every `dc:Bounds`
     * node of [subj]. No-op when the subject carries no bounds.
     */
    private fun emitBounds(
        cmofModel: Model,
        subj: IRI,
        dcBoundsType: IRI,
        mb: ModelBuilder,
        gViews: IRI,
        archvisBoundsX: IRI,
        archvisBoundsY: IRI,
        archvisBoundsW: IRI,
        archvisBoundsH: IRI,
        mappedSubj: IRI,
    ) {
        // Scans every triple of the subject, whatever its predicate, for an object typed
        // dc:Bounds.
        cmofModel.filter(subj, null, null).filter { stmt ->
            val obj = stmt.`object`
            // The type check reads the input model, so it works even when raw geometry is off and
            // the Bounds subject was not copied.
            obj is IRI && cmofModel.contains(obj, RDF.TYPE, dcBoundsType)
        }.forEach { boundsStmt ->
            val boundsNode = boundsStmt.`object` as IRI
            // A missing x, y, width or height is skipped, not written as zero. Several bounds
            // nodes would each add their values.
            lit(cmofModel, boundsNode, "x")?.let { mb.namedGraph(gViews).subject(mappedSubj).add(archvisBoundsX, it) }
            // y value, if present.
            lit(cmofModel, boundsNode, "y")?.let { mb.namedGraph(gViews).subject(mappedSubj).add(archvisBoundsY, it) }
            // width becomes bounds-w.
            lit(cmofModel, boundsNode, "width")?.let { mb.namedGraph(gViews).subject(mappedSubj).add(archvisBoundsW, it) }
            // height becomes bounds-h.
            lit(cmofModel, boundsNode, "height")?.let { mb.namedGraph(gViews).subject(mappedSubj).add(archvisBoundsH, it) }
        }
    }

    /**
     * Rewrites an IRI value through [remap]; other values pass unchanged.
     */
    private fun remapValue(remap: Map<IRI, IRI>, v: Value): Value =
        when (v) {
            is IRI -> remap.getOrDefault(v, v)
            else -> v
        }

    // IRIs without an entry, such as vocabulary IRIs or references to subjects outside the input,
    // are returned unchanged.
    private fun remapIri(remap: Map<IRI, IRI>, iri: IRI): IRI =
        remap.getOrDefault(iri, iri)

    /**
     * Links [member] to [parent] with `dct:isPartOf`. The first time a
     * (parent, member) pair is seen, also lists the member in the folder as
     * a `schema:ListItem` at the folder's next position.
     */
    private fun emitFolderMember(
        listedMembers: MutableSet<Pair<IRI, IRI>>,
        mb: ModelBuilder,
        gModel: IRI,
        dctIsPartOf: IRI,
        folders: FolderStructure,
        schemaItemListElement: IRI,
        schemaListItem: IRI,
        schemaPosition: IRI,
        schemaItem: IRI,
        parent: IRI,
        member: IRI,
    ) {
        // add() returns false when the pair was already listed in this or an earlier emit for the
        // model. Then only dct:isPartOf is written again, which the Model holds only once.
        if (!listedMembers.add(parent to member)) {
            // Already listed earlier; only write the dct:isPartOf edge.
            mb.namedGraph(gModel).subject(member).add(dctIsPartOf, parent)
            return
        }
        // Taken from the FolderStructure counter, which emit seeds from the previous emit of this
        // model and saves afterwards, so positions continue rather than restart.
        val pos = folders.nextPosition(parent)
        // The list item IRI is derived from folder and member.
        val li = PartIri.listItem(parent, member)
        // Adds the list item to the folder.
        mb.namedGraph(gModel).subject(parent).add(schemaItemListElement, li)
        // Types the list item and gives it its position and item.
        mb.namedGraph(gModel).subject(li)
            .add(RDF.TYPE, schemaListItem)
            .add(schemaPosition, vf.createLiteral(pos))
            .add(schemaItem, member)
        // Written in both branches, so every member links to its folder.
        mb.namedGraph(gModel).subject(member).add(dctIsPartOf, parent)
    }

    // Returns the type mapping's predicate for a metadata field, or the given default IRI.
    private fun metaPred(opts: ConversionOptions, field: String, default: String): IRI =
        vf.createIRI(opts.typeMapping.metadataPredicateIri(field, default))

    /**
     * Element children of [node]; `NodeList` is indexed but not iterable.
     */
    private fun childrenOf(node: Element): List<Element> {
        // NodeList also holds text and comment nodes; the cast keeps only elements.
        val nl = node.childNodes
        // Direct children only, in document order.
        return buildList {
            // Index loop, since NodeList has no iterator.
            for (i in 0 until nl.length) {
                (nl.item(i) as? Element)?.let { add(it) }
            }
        }
    }

    /** Trimmed, non-empty text of the first child of [ext] with the given namespace and local name. */
    private fun textOf(ext: Element?, ns: String, local: String): String? {
        // No extensionElements means no metadata value.
        if (ext == null) return null
        // Matches both namespace and local name, so a title element in another namespace is
        // ignored.
        return childrenOf(ext).firstOrNull { c -> c.namespaceURI == ns && c.localName == local }
            ?.textContent?.trim()?.takeIf { it.isNotEmpty() }
    }

    // The Dublin Core namespaces used by readBpmnMetadata, the document container type set, and
    // the viewpoint mapper. In the mapper, Choreography is checked before Collaboration and
    // Process, so a type list containing both Choreography and Process gives the choreography
    // viewpoint.
    companion object {
        /**
         * Namespace of title, creator and description.
         */
        private const val DC_ELEMENTS = "http://purl.org/dc/elements/1.1/"
        /**
         * Namespace of version, created and modified.
         */
        private const val DC_TERMS = "http://purl.org/dc/terms/"
        // Types of the subjects that contain the document rather than model it.
        private val DOCUMENT_CONTAINER_TYPES = setOf(
            "https://meta.linked.archi/bpmn/infra#Definitions",
            "https://meta.linked.archi/bpmn/infra#Import",
        )

        /**
         * Viewpoint IRI for a diagram from the rdf:type local names of the
         * element its plane depicts: Choreography, Collaboration or Process;
         * null for anything else.
         */
        fun bpmnViewpointIri(planeElementTypes: Collection<String>, ns: String): String? =
            when {
                "Choreography" in planeElementTypes -> ns + "ChoreographyDiagram"
                "Collaboration" in planeElementTypes -> ns + "CollaborationDiagram"
                "Process" in planeElementTypes -> ns + "ProcessFlow"
                else -> null
            }
    }
}

/**
 * Overlays the non-null descriptive fields of [override] on this metadata; the id, state,
 * view id, model title and superseded-by fields are taken from [override] as they are.
 */
internal fun ModelMetadata.mergeWith(override: ModelMetadata?): ModelMetadata {
    // A null override returns the receiver unchanged; only in this case does the receiver's own
    // modelId and state survive.
    if (override == null) return this
    return copy(
        title = override.title ?: title,
        author = override.author ?: author,
        version = override.version ?: version,
        created = override.created ?: created,
        modified = override.modified ?: modified,
        description = override.description ?: description,
        modelId = override.modelId,
        state = override.state,
        viewId = override.viewId,
        modelTitle = override.modelTitle,
        supersededBy = override.supersededBy,
    )
}
