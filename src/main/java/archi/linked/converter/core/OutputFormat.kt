// The RDF serialisations the converter writes, with lookup by name and by file extension.
package archi.linked.converter.core

import org.eclipse.rdf4j.rio.RDFFormat

enum class OutputFormat(val rdfFormat: RDFFormat) {
    TRIG(RDFFormat.TRIG),
    TURTLE(RDFFormat.TURTLE),
    JSONLD(RDFFormat.JSONLD),
    RDFXML(RDFFormat.RDFXML),
    NTRIPLES(RDFFormat.NTRIPLES),
    NQUADS(RDFFormat.NQUADS);

    /** Whether the format can hold named graphs; the others get the triples merged. */
    val supportsGraphs: Boolean get() = rdfFormat.supportsContexts()

    companion object {
        fun byName(name: String): OutputFormat? =
            name.trim().uppercase().replace("-", "").replace("_", "").let { n -> entries.firstOrNull { it.name == n } }

        fun byFileName(fileName: String): OutputFormat? {
            val ext = fileName.substringAfterLast('.', "").lowercase()
            if (ext.isEmpty()) return null
            return entries.firstOrNull { f -> f.rdfFormat.fileExtensions.any { it.equals(ext, ignoreCase = true) } }
        }
    }
}
