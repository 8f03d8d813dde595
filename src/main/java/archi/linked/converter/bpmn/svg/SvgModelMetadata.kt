/*
 * Holds optional document metadata for SVG output and combines two sets of it field by field.
 */
package archi.linked.converter.bpmn.svg

/**
 * Model metadata for SVG output.
 * All fields are nullable.
 */
data class SvgModelMetadata(
    val title: String? = null,
    val author: String? = null,
    val version: String? = null,
    val created: String? = null,
    val modified: String? = null,
    val description: String? = null
) {
    /** Returns this instance if any field is set, otherwise null. */
    fun takeIfAny(): SvgModelMetadata? =
        if (title == null && author == null && version == null &&
            created == null && modified == null && description == null) null else this

    /**
     * Each non-null field of override wins, otherwise this one's value is kept: title A with
     * author B, merged with title C, gives title C with author B; if both are empty, the result is
     * null.
     */
    fun mergeWith(override: SvgModelMetadata): SvgModelMetadata? {
        return SvgModelMetadata(
            title = override.title ?: this.title,
            author = override.author ?: this.author,
            version = override.version ?: this.version,
            created = override.created ?: this.created,
            modified = override.modified ?: this.modified,
            description = override.description ?: this.description
        ).takeIfAny()
    }
}
