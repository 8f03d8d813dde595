/* Links a former IRI to the current one. */
package archi.linked.converter.core

import org.eclipse.rdf4j.model.IRI
import org.eclipse.rdf4j.model.Statement
import org.eclipse.rdf4j.model.impl.SimpleValueFactory
import org.eclipse.rdf4j.model.vocabulary.OWL

object IdentityAliases {
    /** `former owl:sameAs current` in [graph]; nothing when both are the same IRI. */
    fun emit(graph: IRI, current: IRI, former: IRI): List<Statement> =
        if (current == former) emptyList()
        else listOf(SimpleValueFactory.getInstance().createStatement(former, OWL.SAMEAS, current, graph))
}
