/*
 * Holds a namespaced extension name; the IRI is namespace and name joined with no separator.
 */
package archi.linked.converter.bpmn.extension

data class ExtensionName(
    val namespace: String,
    val name: String,
    val authored: String,    // raw name as it appeared in the source XML
) {
    val iri: String get() = namespace + name
    val isDelimited: Boolean get() = namespace.endsWith("#") || namespace.endsWith("/")
}
