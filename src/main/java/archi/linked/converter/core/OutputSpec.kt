// One output artifact from `-o path[:FORMAT[:PROFILE]]`: its file, serialisation and content profile.
package archi.linked.converter.core

import java.io.File

data class OutputSpec(val file: File, val format: OutputFormat, val profile: Profile) {

    /** How much of the diagrams an artifact keeps. */
    enum class Profile(val id: String) {
        FULL("full"),
        NO_GEOMETRY("no-geometry"),
        NO_VIEWS("no-views"),
        NO_DIAGRAMS("no-diagrams");

        /**
         * True for every profile except FULL.
         */
        val isFiltering: Boolean get() = this != FULL

        companion object {
            /**
             * The id is trimmed and compared ignoring case, so " No-Views" finds NO_VIEWS.
             */
            fun byId(id: String): Profile? = entries.firstOrNull { it.id.equals(id.trim(), ignoreCase = true) }
        }
    }

    companion object {
        /**
         * Parses each `path[:FORMAT[:PROFILE]]`. The format comes from FORMAT, else the file
         * extension, else [formatName], else [fallback].
         */
        fun fromOptions(values: List<String>, formatName: String?, fallback: OutputFormat, warn: (String) -> Unit): List<OutputSpec> {
            val globalFormat = formatName?.let {
                OutputFormat.byName(it) ?: throw IllegalArgumentException("Unknown --format '$it' (expected one of ${formatList()})")
            }
            // For example, "out.ttl::no-views" gives path out.ttl, a blank format that is skipped,
            // and profile NO_VIEWS.
            val specs = values.map { value ->
                val parts = value.split(':')
                // More than three ':'-separated parts, or a blank path, is rejected.
                require(parts.size <= 3 && parts[0].isNotBlank()) { "Bad --output '$value': expected path[:FORMAT[:PROFILE]]" }
                val path = parts[0]
                val explicit = parts.getOrNull(1)?.takeIf { it.isNotBlank() }?.let {
                    OutputFormat.byName(it) ?: throw IllegalArgumentException("Unknown format '$it' in --output '$value' (expected one of ${formatList()})")
                }
                val profile = parts.getOrNull(2)?.takeIf { it.isNotBlank() }?.let {
                    Profile.byId(it) ?: throw IllegalArgumentException(
                        "Unknown profile '$it' in --output '$value' (expected one of ${Profile.entries.joinToString { p -> p.id }})"
                    )
                } ?: Profile.FULL
                // Order of precedence: explicit part, extension, --format, fallback. For example,
                // "model.data" with --format trig has no explicit part and no known extension, so
                // it is written as TRIG.
                val format = explicit ?: OutputFormat.byFileName(path) ?: globalFormat ?: fallback
                // The warning fires whenever neither the explicit part nor the extension decided,
                // even if --format did.
                if (explicit == null && OutputFormat.byFileName(path) == null)
                    warn("No format given or recognised for '$path'; writing ${format.name}")
                OutputSpec(File(path), format, profile)
            }
            // Files are compared by absolute normalised path, so "out.ttl" and "./out.ttl" clash
            // even with different formats or profiles; the first such path throws.
            specs.groupBy { it.file.absoluteFile.normalize() }.filterValues { it.size > 1 }.keys.forEach {
                throw IllegalArgumentException("--output names $it more than once")
            }
            return specs
        }

        private fun formatList() = OutputFormat.entries.joinToString { it.name }
    }
}
