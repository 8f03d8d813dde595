package archi.linked.converter.bpmn.extension

/**
 * An XML attribute inside an extension node.
 */
data class ExtensionAttribute(
  val predicate: ExtensionName,
  val value: String,
)
