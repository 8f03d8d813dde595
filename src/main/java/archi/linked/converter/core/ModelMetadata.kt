/*
 * Descriptive and identity metadata of one model file, read from the BPMN file or a diagrams index.
 */
package archi.linked.converter.core

import archi.linked.converter.core.extension.ExtensionAssertionEmitter

data class ModelMetadata(
    val modelId: String?, val fileName: String, val viewId: String? = null, val state: LifecycleState? = null,
    val modelTitle: String? = null, val supersededBy: String? = null, val title: String? = null, val author: String? = null,
    val version: String? = null, val created: String? = null, val modified: String? = null, val description: String? = null,
    val formerModelIds: List<String> = emptyList(), val formerViewIds: List<String> = emptyList(),
    val architectureState: ArchitectureState? = null, val modelArchitectureState: ArchitectureState? = null,
    val prefixes: Map<String, String> = emptyMap(),
    val assertions: List<ExtensionAssertionEmitter.Assertion> = emptyList(),
    val viewAssertions: List<ExtensionAssertionEmitter.Assertion> = emptyList(),
    val modelAssertions: List<ExtensionAssertionEmitter.Assertion> = emptyList(),
) {
    /** The declared view id, blank ids counting as none. */
    val effectiveViewId: String? get() = viewId?.takeIf { it.isNotBlank() }

    /** Architecture state of a model or view; its IRI is the capitalised name under the core namespace. */
    enum class ArchitectureState(val localName: String) {
        BASELINE("Baseline"), TRANSITION("Transition"), TARGET("Target");

        fun iri(ns: String): String = ns + localName
    }
}
