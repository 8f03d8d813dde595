/*
 * Builds instance IRIs under a base IRI: as fragments taken from source ids, as fragments holding
 * a digest of file name, ordinal and local name, or as numbered path children of a parent.
 */
package archi.linked.converter.bpmn

import archi.linked.converter.core.IriSegment
import archi.linked.converter.core.PartIri
import org.eclipse.rdf4j.model.IRI
import org.eclipse.rdf4j.model.ValueFactory

/** Mints instance URIs under [base]; generated ones are routed through
 *  [IriSegment.digest] via [PartIri]. */
internal class UriMinter(
    private val base: String,
    private val vf: ValueFactory,
    private val fileName: String,
) {
    private val childCounters = mutableMapOf<String, Int>()

    /**
     * The id is trimmed but otherwise inserted as given.
     */
    fun forId(id: String): IRI = vf.createIRI("$base#${id.trim()}")

    fun mint(ordinal: Int, localName: String): IRI =
        vf.createIRI("$base#_gen_${IriSegment.digest(PartIri.encode(fileName, ordinal.toString(), localName))}")

    fun mintChild(parentIri: IRI, localName: String): IRI {
        val key = "${parentIri.stringValue()}/$localName"
        // Counters persist per parent and name, so repeated calls give parent/x, then parent/x_2,
        // then parent/x_3.
        val idx = childCounters.merge(key, 1, Int::plus)!!
        val seg = if (idx == 1) localName else "${localName}_$idx"
        return vf.createIRI("${parentIri.stringValue()}/$seg")
    }
}
