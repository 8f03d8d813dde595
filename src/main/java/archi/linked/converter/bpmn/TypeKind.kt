package archi.linked.converter.bpmn

/** Node/value-space kind. */
enum class TypeKind { CLASS, PRIMITIVE, ENUM, EXTERNAL }
