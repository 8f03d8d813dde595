package archi.linked.converter.bpmn

/**
 * BPMN metamodel class.
 */

data class MetaClass(
    val name: String,
    val superNames: List<String>,
    val isAbstract: Boolean,
    val properties: List<MetaProperty>,
)
