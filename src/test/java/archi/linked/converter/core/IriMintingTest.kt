/*
 * Builds two IriMinting instances that differ only in model id. It then checks that the model,
 * graph, element and view IRIs from one never equal or sit beneath those from the other. It also
 * checks that an id containing a space and a # still yields parseable IRIs.
 */
package archi.linked.converter.core

import org.eclipse.rdf4j.model.impl.SimpleValueFactory
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.net.URI

class IriMintingTest {
    private val vf = SimpleValueFactory.getInstance()

    @Test
    fun `distinct model ids give disjoint IRIs and odd ids stay valid segments`() {
        val a = IriMinting(vf, "https://ex.org/base", "bpmn", "m1")
        // "m1 #x" would break an IRI if inserted raw: the space is illegal and the # would start a
        // fragment.
        val b = IriMinting(vf, "https://ex.org/base", "bpmn", "m1 #x")
        val iris = listOf<(IriMinting) -> String>(
            { it.modelIri().stringValue() }, { it.semanticGraphIri().stringValue() },
            { it.elementIri("T1").stringValue() }, { it.viewIri("v").stringValue() },
        )
        val fromA = iris.map { it(a) }.toSet()
        val fromB = iris.map { it(b) }
        // The check uses prefix plus "/", so sharing the "m1" text with the other model id is not
        // enough to fail; only nesting under an IRI of the other model counts.
        assertFalse(fromB.any { it in fromA || fromA.any { x -> it.startsWith("$x/") } })
        fromB.forEach { iri ->
            val u = URI(iri)
            assertTrue(u.rawFragment == null && !iri.contains(' '), iri)
        }
    }
}
