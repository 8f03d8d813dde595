package archi.linked.converter.bpmn

/**
 * One property of a [MetaClass].
 *
 * @param isComposite `true` when the property is a composite role.
 */

data class MetaProperty(
    val name: String,
    val typeName: String,
    val typeKind: TypeKind,
    val lower: Int,
    val upper: Int?,
    val isComposite: Boolean,
)
