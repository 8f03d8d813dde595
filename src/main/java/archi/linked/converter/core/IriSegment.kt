/* Makes text safe as one IRI path segment and gives short stable digests. */
package archi.linked.converter.core

import java.net.URLEncoder
import java.security.MessageDigest
import java.text.Normalizer

object IriSegment {
    /** NFC-normalised, trimmed, percent-encoded segment (spaces as %20; '#', '/', '?' encoded). */
    fun encode(raw: String): String {
        val s = Normalizer.normalize(raw.trim(), Normalizer.Form.NFC)
        require(s.isNotEmpty()) { "empty IRI segment" }
        return URLEncoder.encode(s, Charsets.UTF_8).replace("+", "%20")
    }

    /** First 16 hex digits of the SHA-256 of [text]. */
    fun digest(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
            .take(8).joinToString("") { "%02x".format(it) }
}
