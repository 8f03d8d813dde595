/* Direction of an extension link: which of the forward and inverse triples it writes. */
package archi.linked.converter.core.extension

enum class LinkDirection {
    FORWARD, BACKWARD, BOTH, NONE;

    companion object {
        /** Case-insensitive; null for a missing or unknown value. */
        fun parseOrNull(raw: String?): LinkDirection? =
            raw?.trim()?.let { r -> entries.firstOrNull { it.name.equals(r, ignoreCase = true) } }
    }
}
