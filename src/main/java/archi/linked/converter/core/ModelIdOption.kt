/*
 * Checks a --model-id given on the command line against the number of inputs and the index.
 */
package archi.linked.converter.core

object ModelIdOption {
    fun resolve(modelId: String?, inputCount: Int, indexed: Boolean, warn: (String) -> Unit): String? {
        modelId ?: return null
        if (inputCount > 1 && !indexed) warn("--model-id '$modelId' applies to all $inputCount input files; they form one model.")
        if (indexed) warn("--model-id '$modelId' is used only for files without an index entry.")
        return modelId
    }
}
