/* The metamodel a converted model conforms to. */
package archi.linked.converter.core

object Conformance {
    /** BPMN metamodel IRI, routed through [typeMapping] so a swapped vocabulary can name another. */
    fun bpmnMetamodel(typeMapping: TypeMapping): String =
        typeMapping.vocabIri("bpmn:Metamodel", "https://meta.linked.archi/bpmn/onto#")
}
