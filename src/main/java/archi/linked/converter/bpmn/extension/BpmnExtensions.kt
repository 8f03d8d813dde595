/*
 * Holds one file's extension links and property nodes, each keyed by owner id, as input for
 * ExtensionEmitter.
 */
package archi.linked.converter.bpmn.extension

/**
 * The extension graph extracted from one BPMN file, stored by owner id so no
 * IRI needs to exist yet. [EMPTY] holds neither links nor properties.
 */
data class BpmnExtensions(
  val links: Map<String, List<ExtensionLink>> = emptyMap(),
  val properties: Map<String, List<ExtensionNode>> = emptyMap(),
) {
  /**
   * True only when both maps are empty, as with EMPTY.
   */
  fun isEmpty(): Boolean = links.isEmpty() && properties.isEmpty()

  companion object {
    val EMPTY = BpmnExtensions()
  }
}
