/*
 * An authored extension value, classified where it was written: an absolute IRI, a prefixed name
 * (expanded when its prefix is in scope there), or a bare id.
 */
package archi.linked.converter.core.extension

sealed interface ExtensionValue {
    val raw: String

    /** An absolute IRI, or a prefixed name whose prefix was in scope. */
    data class Iri(override val raw: String, val iri: String) : ExtensionValue
    /** A prefixed name whose prefix was not declared. */
    data class UnknownPrefix(override val raw: String, val prefix: String) : ExtensionValue
    /** A name with no prefix, such as an element id. */
    data class Bare(override val raw: String) : ExtensionValue
    /** Text that cannot name a resource (empty or containing whitespace). */
    data class Text(override val raw: String) : ExtensionValue

    companion object {
        private val SCHEME = Regex("^[A-Za-z][A-Za-z0-9+.-]*$")

        /** [namespaceOf] maps a prefix to its namespace IRI, or null when it is not declared. */
        fun of(raw: String, namespaceOf: (String) -> String?): ExtensionValue {
            val v = raw.trim()
            if (v.isEmpty() || v.any(Char::isWhitespace)) return Text(raw)
            val colon = v.indexOf(':')
            if (colon <= 0) return Bare(v)
            val prefix = v.substring(0, colon)
            val local = v.substring(colon + 1)
            if (!SCHEME.matches(prefix)) return Bare(v)
            namespaceOf(prefix)?.let { return Iri(v, it + local) }
            return if (local.startsWith("//") || prefix.equals("urn", true)) Iri(v, v) else UnknownPrefix(v, prefix)
        }
    }
}
