/*
 * Writes index assertions (subject id, prefixed predicate, value) as triples into one named graph.
 * Values that resolve become IRIs, others literals; unusable subjects or predicates are warned and skipped.
 */
package archi.linked.converter.core.extension

import org.eclipse.rdf4j.model.IRI
import org.eclipse.rdf4j.model.ValueFactory
import org.eclipse.rdf4j.model.util.ModelBuilder

class ExtensionAssertionEmitter(
    private val prefixes: Map<String, String>,
    private val nsGlobalId: String?,
    private val warn: (String) -> Unit,
    private val vf: ValueFactory,
) {
    data class Assertion(val subjectId: String?, val predicate: String, val value: ExtensionValue)

    /** Subjects are looked up by bpmn id through [idToIri]; returns the number of triples written. */
    fun emit(assertions: List<Assertion>, graph: IRI, idToIri: (String) -> IRI?, mb: ModelBuilder): Int =
        assertions.count { a ->
            val subject = a.subjectId?.let(idToIri)
            if (subject == null) {
                warn("Skipped statement '${a.predicate}' on '${a.subjectId ?: "(none)"}': no element with that id was emitted from this file.")
                false
            } else write(a, graph, subject, mb)
        }

    /** Writes every assertion about [subject], whatever its subject id. */
    fun emitAbout(assertions: List<Assertion>, graph: IRI, subject: IRI, mb: ModelBuilder): Int =
        assertions.count { write(it, graph, subject, mb) }

    private fun write(a: Assertion, graph: IRI, subject: IRI, mb: ModelBuilder): Boolean {
        val predicate = when (val p = ValueResolver.resolve(ExtensionValue.of(a.predicate, prefixes::get), null, "a prefix")) {
            is Resolution.AsIri -> vf.createIRI(p.iri)
            is Resolution.Unresolvable -> {
                warn("Skipped statement '${a.predicate}' on '${subject.localName}': the predicate is not an IRI — ${p.reason}.")
                return false
            }
        }
        val obj = when (val r = ValueResolver.resolve(a.value, nsGlobalId, "--ns-global-id")) {
            is Resolution.AsIri -> vf.createIRI(r.iri)
            is Resolution.Unresolvable -> vf.createLiteral(r.raw)
        }
        mb.namedGraph(graph).subject(subject).add(predicate, obj)
        return true
    }
}
