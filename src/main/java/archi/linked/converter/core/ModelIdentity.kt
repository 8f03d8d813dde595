/* Identity statements of a model: its id on the model IRI and the alias of its legacy IRI. */
package archi.linked.converter.core

import org.eclipse.rdf4j.model.IRI
import org.eclipse.rdf4j.model.Statement
import org.eclipse.rdf4j.model.impl.SimpleValueFactory
import org.eclipse.rdf4j.model.vocabulary.DCTERMS
import org.eclipse.rdf4j.model.vocabulary.OWL

object ModelIdentity {
    fun statements(mint: IriMinting, gModel: IRI, gProv: IRI): List<Statement> {
        val vf = SimpleValueFactory.getInstance()
        val model = mint.modelIri()
        val id = model.stringValue().removeSuffix("/model").substringAfterLast('/')
        return listOf(
            vf.createStatement(model, DCTERMS.IDENTIFIER, vf.createLiteral(java.net.URLDecoder.decode(id, Charsets.UTF_8)), gModel),
            vf.createStatement(mint.legacyModelIri(), OWL.SAMEAS, model, gProv),
        )
    }
}
