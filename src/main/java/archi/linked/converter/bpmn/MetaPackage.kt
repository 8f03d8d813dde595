package archi.linked.converter.bpmn

/**
 * Metamodel package: a set of classes/enums keyed by name, under a base IRI.
 */

data class MetaPackage(
    val key: String,
    val baseIri: String,
    val classes: Map<String, MetaClass>,
    val enums: Map<String, MetaEnum>,
    /** Names of the data types declared in the package. */
    val dataTypeNames: Set<String> = emptySet(),
)
