/*
 * A tree of extension content: each node has a predicate name, optional text, attributes and child
 * nodes.
 */
package archi.linked.converter.bpmn.extension

data class ExtensionNode(
    val predicate: ExtensionName,
    val text: String? = null,
    val attributes: List<ExtensionAttribute> = emptyList(),
    val children: List<ExtensionNode> = emptyList(),
) {
    /**
     * A node with text still counts as a leaf.
     */
    val isLeaf: Boolean get() = children.isEmpty() && attributes.isEmpty()
}
