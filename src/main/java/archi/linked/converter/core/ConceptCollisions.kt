// Detects one concept IRI minted from two files of the same model with different types.
package archi.linked.converter.core

import org.eclipse.rdf4j.model.IRI
import org.eclipse.rdf4j.model.Literal
import org.eclipse.rdf4j.model.Model
import org.eclipse.rdf4j.model.Resource
import org.eclipse.rdf4j.model.vocabulary.RDF
import org.eclipse.rdf4j.model.vocabulary.SKOS

/**
 * Collects, across calls to inspect, the rdf:type sets each concept got from each file, so
 * resolveLabelVariance and requireNoCollisions only see concepts from files inspected before they
 * run.
 */
class ConceptCollisions {
    private val nsCore = "https://meta.linked.archi/core#"
    // concept IRI -> file name -> rdf:types
    private val seen = LinkedHashMap<Resource, LinkedHashMap<String, Set<String>>>()

    fun inspect(model: Model, fileName: String) {
        // A subject counts as a concept when any of its rdf:type values is core Element or
        // QualifiedRelationship; from then on all its types are recorded, not only those two.
        val concepts = model.filter(null, RDF.TYPE, null)
            .filter { it.`object`.stringValue() == nsCore + "Element" || it.`object`.stringValue() == nsCore + "QualifiedRelationship" }
            .map { it.subject }.toSet()
        for (c in concepts) {
            val types = model.filter(c, RDF.TYPE, null).objects().map { it.stringValue() }.toSortedSet()
            // Inspecting the same file name twice joins the type sets instead of replacing them.
            seen.getOrPut(c) { LinkedHashMap() }.merge(fileName, types) { a, b -> a + b }
        }
    }

    /** Keeps one skos:prefLabel per language on each inspected concept, warning about the others. */
    fun resolveLabelVariance(merged: Model, warn: (String) -> Unit) {
        for (c in seen.keys) {
            // Objects that are not literals are dropped and equal literals are merged; a label
            // with no language tag groups under the empty string.
            val byLang = merged.filter(c, SKOS.PREF_LABEL, null).mapNotNull { it.`object` as? Literal }
                .distinct().groupBy { it.language.orElse("") }
            for ((lang, labels) in byLang) {
                if (labels.size < 2) continue
                // The lexically smallest label wins and the others are removed from merged itself;
                // for example, "Order" and "Orders" in 'en' keep "Order".
                val sorted = labels.sortedBy { it.label }
                sorted.drop(1).forEach { merged.remove(c, SKOS.PREF_LABEL, it) }
                warn("$c has ${labels.size} skos:prefLabel values in '$lang' (${sorted.joinToString { it.label }}); kept '${sorted[0].label}'")
            }
        }
    }

    fun requireNoCollisions(modelId: String) {
        // A collision needs at least two files whose type sets differ. A concept seen in one file,
        // or in two files with equal sets, passes.
        val collisions = seen.filter { (_, files) -> files.size > 1 && files.values.toSet().size > 1 }
        if (collisions.isEmpty()) return
        throw IllegalArgumentException("Model '$modelId': concept IRI collision(s): " + collisions.entries.joinToString("; ") { (iri, files) ->
            "$iri minted from " + files.entries.joinToString(", ") { (f, t) -> "$f as ${t.joinToString(" ")}" }
        })
    }
}
