/*
 * Joins references between files converted in the same run by rewriting the model in place.
 * targetNamespaceOf reads a file's namespace from its CMOF model so callers can build
 * ConvertedFile records. resolve maps each file's XML ids, through that namespace, to the
 * imported-element IRI that other files would use. It then keeps only those IRIs that actually
 * occur as a subject or object, warns on any that several files define, and swaps each remaining
 * one for the IRI the defining file minted.
 */
package archi.linked.converter.bpmn

import org.eclipse.rdf4j.model.IRI
import org.eclipse.rdf4j.model.Model
import org.eclipse.rdf4j.model.Resource
import org.eclipse.rdf4j.model.Statement
import org.eclipse.rdf4j.model.Value
import org.eclipse.rdf4j.model.impl.SimpleValueFactory

/**
 * Resolves references between files converted in the same run.
 *
 * Within one run, the same `targetNamespace` stands for the same model, so a local id plus
 * that namespace resolves to a definite IRI through
 * [BpmnXmlToRdfConverter.importedElementIri]. References to such an IRI are rewritten to the
 * IRI the defining file minted for the element.
 *
 * An element defined by two files under one namespace is ambiguous; those names are reported,
 * and the reference is left exactly as it was written.
 */
object CrossFileReferences {

    /**
     * Only the first object found for this predicate is used, trimmed; any further values are
     * ignored.
     */
    private val TARGET_NAMESPACE: IRI =
        SimpleValueFactory.getInstance().createIRI(MetaModel.INFRA_BASE, "targetNamespace")

    data class ConvertedFile(
        val name: String,
        val targetNamespace: String?,
        /** XML id -> the entity IRI the conversion minted for it. */
        val ids: Map<String, IRI>,
    )

    /** The `targetNamespace` a converted file's CMOF model records, if any. */
    fun targetNamespaceOf(cmofModel: Model): String? =
        cmofModel.filter(null, TARGET_NAMESPACE, null)
            .objects().firstOrNull()?.stringValue()?.trim()

    /**
     * Rewrites [model] in place. Returns the number of references joined; ambiguous ones are
     * reported through [warn] and left as written.
     */
    fun resolve(
        model: Model,
        files: List<ConvertedFile>,
        baseIri: String,
        warn: (String) -> Unit,
    ): Int {
        // imported IRI -> (the defining file's IRI for the element -> that file's name).
        val definedBy = LinkedHashMap<IRI, MutableMap<IRI, String>>()
        for (file in files) {
            // A file without a namespace contributes nothing, so its elements are never join
            // targets.
            val namespace = file.targetNamespace ?: continue
            for ((xmlId, ownIri) in file.ids) {
                val imported = BpmnXmlToRdfConverter.importedElementIri(namespace, xmlId, baseIri) ?: continue
                // Owners are keyed by minted IRI, so only distinct minted IRIs count as rivals.
                // For example, files A and B under namespace N that both define id t1 give two
                // owners, and the name is warned about rather than joined.
                definedBy.getOrPut(imported) { LinkedHashMap() }[ownIri] = file.name
            }
        }
        if (definedBy.isEmpty()) return 0

        // Only subjects and objects are scanned; an imported IRI that appears only as a predicate
        // or context is left untouched.
        val referenced = model.flatMap { listOf<Value>(it.subject, it.`object`) }
            .filterIsInstance<IRI>()
            .filter(definedBy::containsKey)
            .toSet()

        val joined = LinkedHashMap<IRI, IRI>()
        for (imported in referenced) {
            // getValue cannot fail here, because referenced holds only keys of definedBy.
            val owners = definedBy.getValue(imported)
            if (owners.size == 1) {
                joined[imported] = owners.keys.single()
                continue
            }
            warn(
                "<$imported> names an element that ${owners.size} files of this run define " +
                    "under the same namespace (${owners.values.sorted().joinToString(", ")}), " +
                    "so it was left as written: joining it to one would be a guess. " +
                    "Give the files distinct targetNamespaces.",
            )
        }
        if (joined.isEmpty()) return 0

        // The affected statements are captured before the model is changed.
        val affected = model.filter { isJoined(joined, it.subject) || isJoined(joined, it.`object`) }
        // Kotlin's filter built a separate list, so affected still holds the old statements after
        // removal and can be replayed with rewritten terms.
        model.removeAll(affected.toSet())
        for (statement in affected) {
            val subject: Resource = (statement.subject as? IRI)?.let { joined[it] } ?: statement.subject
            val obj: Value = (statement.`object` as? IRI)?.let { joined[it] } ?: statement.`object`
            // Statements without a context are re-added without one; the others keep their own
            // context.
            if (statement.context == null) {
                model.add(subject, statement.predicate, obj)
            } else {
                model.add(subject, statement.predicate, obj, statement.context)
            }
        }
        // This counts distinct imported IRIs joined, not rewritten statements.
        return joined.size
    }

    private fun isJoined(joined: Map<IRI, IRI>, value: Value): Boolean =
        value is IRI && joined.containsKey(value)
}
