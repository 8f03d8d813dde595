/*
 * Lifecycle states of an indexed diagram, their ADMS status IRIs, the transitions the identity lock
 * accepts, and the selection built from --exclude-states.
 */
package archi.linked.converter.core

enum class LifecycleState(val id: String, val admsStatus: String) {
    DRAFT("draft", "http://purl.org/adms/status/UnderDevelopment"),
    IN_REVIEW("in-review", "http://purl.org/adms/status/UnderDevelopment"),
    PUBLISH("publish", "http://purl.org/adms/status/Completed"),
    DEPRECATED("deprecated", "http://purl.org/adms/status/Deprecated"),
    ARCHIVED("archived", "http://purl.org/adms/status/Withdrawn");

    /** Staying put, moving forward, or sending a review back to draft. */
    fun canMoveTo(next: LifecycleState): Boolean =
        next.ordinal >= ordinal || (this == IN_REVIEW && next == DRAFT)

    /** The states a run converts. */
    data class Selection(val excluded: Set<LifecycleState>) {
        fun includes(state: LifecycleState?): Boolean = state == null || state !in excluded
    }

    companion object {
        fun of(name: String): LifecycleState = entries.firstOrNull { it.id == name.trim().lowercase() }
            ?: throw IllegalArgumentException("Unknown lifecycle state '$name'. Accepted: ${entries.joinToString { it.id }}")

        fun selection(excluded: List<String>): Selection {
            val states = excluded.filter { it.isNotBlank() }.map(::of).toSet()
            require(states.size < entries.size) { "--exclude-states cannot exclude every lifecycle state." }
            return Selection(states)
        }

        fun redundantSelectionNotice(includeStates: List<String>, includeDrafts: Boolean): String? =
            if (includeStates.isEmpty() && !includeDrafts) null
            else "--include-states and --include-drafts are deprecated and ignored: every state is converted " +
                "by default; use --exclude-states to withhold one."
    }
}
