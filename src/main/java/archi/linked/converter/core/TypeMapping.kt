// Optional YAML mapping that redirects the converter's output vocabulary (classes, predicates, prefixes).
package archi.linked.converter.core

import org.yaml.snakeyaml.Yaml
import java.io.File

/**
 * The private constructor makes loadOrEmpty and EMPTY the only ways to get an instance; each map
 * holds keys mapped to already expanded IRI strings.
 */
class TypeMapping private constructor(
    val namespaces: Map<String, String>,
    private val elements: Map<String, String>,
    private val relationships: Map<String, String>,
    private val predicates: Map<String, String>,
    private val qualifiedPredicates: Map<String, String>,
    private val metadata: Map<String, String>,
    private val vocab: Map<String, String>
) {
    /** The IRI the mapping gives a vocabulary term such as `arch:Element`, else [default]. */
    fun vocabIri(prefixedName: String, default: String): String = vocab[prefixedName] ?: default

    /**
     * These four lookups return null when a key is unmapped and leave the fallback to the caller,
     * unlike vocabIri and metadataPredicateIri, which take a default.
     */
    fun elementClassIriOrNull(typeKey: String): String? = elements[typeKey]
    fun relationshipClassIriOrNull(typeKey: String): String? = relationships[typeKey]
    fun predicateIri(typeKey: String): String? = predicates[typeKey]
    fun qualifiedPredicateIri(typeKey: String): String? = qualifiedPredicates[typeKey]
    fun metadataPredicateIri(field: String, default: String): String = metadata[field] ?: default

    companion object {
        val EMPTY = TypeMapping(emptyMap(), emptyMap(), emptyMap(), emptyMap(), emptyMap(), emptyMap(), emptyMap())

        /** Reads [file], or gives [EMPTY] when there is none. */
        fun loadOrEmpty(file: File?): TypeMapping {
            if (file == null) return EMPTY
            if (!file.isFile) throw java.io.FileNotFoundException("Type mapping not found: ${file.path}")
            // An empty YAML document loads as null, so an existing but empty file gives EMPTY
            // rather than an error.
            val root = file.reader(Charsets.UTF_8).use { Yaml().load<Any?>(it) } ?: return EMPTY
            require(root is Map<*, *>) { "Type mapping ${file.name} must be a YAML mapping" }
            fun section(name: String): Map<String, String> {
                // A missing section is an empty map; keys and values go through toString, so a
                // YAML number or boolean becomes its text.
                val raw = root[name] ?: return emptyMap()
                require(raw is Map<*, *>) { "Type mapping ${file.name}: '$name' must be a mapping" }
                return raw.entries.associate { (k, v) -> k.toString() to v.toString() }
            }
            // The namespaces section is kept unexpanded and serves as the prefix table for every
            // other section.
            val ns = section("namespaces")
            fun expand(value: String): String {
                val colon = value.indexOf(':')
                if (colon <= 0 || value.startsWith("http://") || value.startsWith("https://") || value.startsWith("urn:")) return value
                return ns[value.substring(0, colon)]?.let { it + value.substring(colon + 1) } ?: value
            }
            fun expanded(name: String) = section(name).mapValues { expand(it.value) }
            return TypeMapping(
                ns, expanded("elements"), expanded("relationships"), expanded("predicates"),
                expanded("qualifiedPredicates"), expanded("metadata"), expanded("vocab")
            )
        }
    }
}
