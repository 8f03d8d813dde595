/* Succession: the IRI of the model that supersedes this one, and the statement naming it. */
package archi.linked.converter.core

import org.eclipse.rdf4j.model.IRI
import org.eclipse.rdf4j.model.Statement
import org.eclipse.rdf4j.model.impl.SimpleValueFactory
import org.eclipse.rdf4j.model.vocabulary.DCTERMS

object Succession {
    fun successorIri(meta: ModelMetadata, baseIri: String, formatSegment: String): IRI? =
        meta.supersededBy?.trim()?.takeIf { it.isNotEmpty() }?.let {
            IriMinting(SimpleValueFactory.getInstance(), baseIri, formatSegment, it).modelIri()
        }

    fun emit(graph: IRI, subject: IRI, successor: IRI): List<Statement> =
        listOf(SimpleValueFactory.getInstance().createStatement(subject, DCTERMS.IS_REPLACED_BY, successor, graph))
}
