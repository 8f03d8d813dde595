/*
 * Settles the model id of one input: the declared id, else one derived from the file name.
 */
package archi.linked.converter.core

import java.io.File

object DeclaredIdentity {
    fun modelId(id: String?, input: File, requireId: Boolean, warn: (String) -> Unit): String {
        id?.takeIf { it.isNotBlank() }?.let { return it }
        require(!requireId) { "No model id declared for ${input.name} and --require-id is set." }
        val derived = input.nameWithoutExtension.lowercase().replace(Regex("[^a-z0-9._-]+"), "-").trim('-')
        require(derived.isNotEmpty()) { "Cannot derive a model id from ${input.name}." }
        warn("No model id declared for ${input.name}; derived '$derived' from the file name.")
        return derived
    }
}
