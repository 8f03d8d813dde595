/* Records the shape IRIs claimed while minting diagram nodes and links. */
package archi.linked.converter.core

import org.eclipse.rdf4j.model.IRI

class ShapeRegistry {
    private val claimed = mutableMapOf<IRI, String>()

    /** Claims [iri] for [localName]; a second claim by another name is an error. */
    fun claim(iri: IRI, localName: String) {
        val prior = claimed.putIfAbsent(iri, localName)
        check(prior == null || prior == localName) { "shape IRI $iri claimed by $prior and $localName" }
    }
}
