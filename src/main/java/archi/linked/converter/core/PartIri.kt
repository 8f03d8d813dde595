/* IRIs of parts below an owner IRI (labels, list items, route cells, content-keyed parts). */
package archi.linked.converter.core

import org.eclipse.rdf4j.model.IRI
import org.eclipse.rdf4j.model.impl.SimpleValueFactory

object PartIri {
    private val vf = SimpleValueFactory.getInstance()
    private fun below(owner: IRI, path: String): IRI = vf.createIRI("${owner.stringValue()}/$path")

    fun label(owner: IRI): IRI = below(owner, "label")
    fun listItem(folder: IRI, member: IRI): IRI = below(folder, "item/${IriSegment.digest(member.stringValue())}")
    fun routeCell(link: IRI, i: Int): IRI = below(link, "route/$i")
    fun routePoint(link: IRI, i: Int): IRI = below(link, "route/$i/point")
    fun part(owner: IRI, kind: String, fingerprint: String): IRI =
        below(owner, "${IriSegment.encode(kind)}/${IriSegment.digest(fingerprint)}")

    /** Joins parts unambiguously: each is prefixed with its length. */
    fun encode(vararg parts: String?): String = parts.joinToString("") { p -> p?.let { "${it.length}:$it;" } ?: "-;" }
}
