/*
 * Immutable description of a metamodel enumeration: its name and literal names.
 */
package archi.linked.converter.bpmn

data class MetaEnum(
    val name: String,
    val literals: List<String>,
)
