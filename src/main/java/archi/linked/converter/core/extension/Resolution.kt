/* The outcome of resolving an extension value: an IRI, or the raw text with the reason it is none. */
package archi.linked.converter.core.extension

sealed interface Resolution {
    data class AsIri(val iri: String) : Resolution
    data class Unresolvable(val raw: String, val reason: String) : Resolution
}
