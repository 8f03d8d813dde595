/*
 * Lays one ModelMetadata over another. Descriptive fields fall back to the receiver when the
 * override leaves them null. The identity, state, view and superseded-by fields come from the
 * override even when they are null there.
 */
package archi.linked.converter.bpmn

import archi.linked.converter.core.ModelMetadata

/**
 * Overlays the non-null descriptive fields of [override] on this metadata; the id, state,
 * view id, model title and superseded-by fields are taken from [override] as they are.
 */
internal fun ModelMetadata.mergeWith(override: ModelMetadata?): ModelMetadata {
    // A null override returns the receiver unchanged; only in this case does the receiver's own
    // modelId and state survive.
    if (override == null) return this
    return copy(
        title = override.title ?: title,
        author = override.author ?: author,
        version = override.version ?: version,
        created = override.created ?: created,
        modified = override.modified ?: modified,
        description = override.description ?: description,
        modelId = override.modelId,
        state = override.state,
        viewId = override.viewId,
        modelTitle = override.modelTitle,
        supersededBy = override.supersededBy,
    )
}
