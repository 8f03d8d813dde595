// Checks the merged output against the converter's own contract; problems are only warned about.
package archi.linked.converter.core

import org.eclipse.rdf4j.model.Model
import org.eclipse.rdf4j.model.vocabulary.RDF

object ConversionVerifier {
    /**
     * Each QualifiedRelationship needs exactly one core source and one target, and each ArchNode
     * at least one archvis:view. Every breach produces one warn call; nothing is thrown and the
     * model is left unchanged.
     */
    fun reportOwnContract(model: Model, sourceLabel: String, nsCore: String, nsCoreVis: String, warn: (String) -> Unit) {
        val vf = org.eclipse.rdf4j.model.impl.SimpleValueFactory.getInstance()
        val source = vf.createIRI(nsCore, "source")
        val target = vf.createIRI(nsCore, "target")
        for (rel in model.filter(null, RDF.TYPE, vf.createIRI(nsCore, "QualifiedRelationship")).subjects()) {
            for (p in listOf(source, target)) {
                // objects() is a set, so the same value stated in several graphs counts once,
                // while two different values give n = 2.
                val n = model.filter(rel, p, null).objects().size
                if (n != 1) warn("$sourceLabel: relationship $rel has $n arch:${p.localName} value(s), expected exactly one")
            }
        }
        val view = vf.createIRI(nsCoreVis, "view")
        for (node in model.filter(null, RDF.TYPE, vf.createIRI(nsCoreVis, "ArchNode")).subjects()) {
            if (model.filter(node, view, null).isEmpty()) warn("$sourceLabel: node $node has no archvis:view")
        }
    }
}
