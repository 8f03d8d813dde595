/* Small helpers for namespace and base IRIs. */
package archi.linked.converter.core

object UriUtil {
    /** Appends '#' unless [ns] already ends in '#' or '/'. */
    fun ensureNamespaceTerminator(ns: String): String =
        ns.trim().let { if (it.endsWith("#") || it.endsWith("/")) it else "$it#" }

    /** The base without a fragment, ending in '/', so relative names resolve below it. */
    fun normalizeBase(base: String): String =
        base.trim().substringBefore('#').let { if (it.endsWith("/")) it else "$it/" }
}
