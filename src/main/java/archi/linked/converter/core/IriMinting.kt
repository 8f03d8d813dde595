/* Mints every IRI of one model under baseIri + formatSegment + modelId. */
package archi.linked.converter.core

import org.eclipse.rdf4j.model.IRI
import org.eclipse.rdf4j.model.ValueFactory

class IriMinting(
    private val vf: ValueFactory,
    baseIri: String,
    formatSegment: String,
    modelId: String,
) {
    private val base = UriUtil.normalizeBase(baseIri)
    /**
     * With normalised base B, format "bpmn" and model "orders", the root is B + "bpmn/orders", and
     * the graphs sit below it, for example B + "bpmn/orders/graph/semantic".
     */
    private val root = "$base${IriSegment.encode(formatSegment)}/${IriSegment.encode(modelId)}"
    /**
     * This uses the fixed segment "model" where the format would go, giving B + "model/orders".
     * ModelIdentity links this IRI to modelIri with owl:sameAs.
     */
    private val legacyRoot = "${base}model/${IriSegment.encode(modelId)}"

    private fun iri(path: String) = vf.createIRI("$root/$path")

    fun semanticGraphIri(): IRI = iri("graph/semantic")
    fun modelGraphIri(): IRI = iri("graph/model")
    fun viewsGraphIri(): IRI = iri("graph/views")
    fun provenanceGraphIri(): IRI = iri("graph/provenance")
    fun modelIri(): IRI = iri("model")
    /** The model IRI in its earlier form, without the format segment. */
    fun legacyModelIri(): IRI = vf.createIRI(legacyRoot)
    fun viewIri(viewId: String): IRI = iri("view/${IriSegment.encode(viewId)}")
    fun elementIri(id: String): IRI = iri("element/${IriSegment.encode(id)}")
    fun relationshipIri(id: String): IRI = iri("relationship/${IriSegment.encode(id)}")
    /**
     * Node and link IRIs nest under the given view IRI rather than the root, so the same id in two
     * views yields two distinct IRIs.
     */
    fun nodeIri(view: IRI, id: String): IRI = vf.createIRI("${view.stringValue()}/node/${IriSegment.encode(id)}")
    fun linkIri(view: IRI, id: String): IRI = vf.createIRI("${view.stringValue()}/link/${IriSegment.encode(id)}")
    /**
     * Each folder segment is encoded on its own, so a '/' inside a name becomes %2F and cannot add
     * a level. For example, ("a b", "c") gives root + "/folder/a%20b/c".
     */
    fun folderIri(vararg segments: String): IRI =
        iri((listOf("folder") + segments.map(IriSegment::encode)).joinToString("/"))
}
