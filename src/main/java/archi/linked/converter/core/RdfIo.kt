// Writes the merged model to every output artifact, filtered by the artifact's profile.
package archi.linked.converter.core

import org.eclipse.rdf4j.model.IRI
import org.eclipse.rdf4j.model.Model
import org.eclipse.rdf4j.model.Resource
import org.eclipse.rdf4j.model.impl.LinkedHashModel
import org.eclipse.rdf4j.model.vocabulary.RDF
import org.eclipse.rdf4j.rio.Rio

/**
 * Each spec is filtered from the same unfiltered model, so profiles never compound. GEOMETRY lists
 * local names that count only together with the nsCoreVis namespace, while every predicate in
 * DC_NS is dropped by NO_GEOMETRY whatever its local name.
 */
object RdfIo {
    private const val DC_NS = "https://meta.linked.archi/bpmn/dc#"
    private val GEOMETRY = setOf("bounds-x", "bounds-y", "bounds-w", "bounds-h", "points", "pointList", "pointListPoint", "point-x", "point-y")

    fun writeAll(model: Model, specs: List<OutputSpec>, nsCore: String, nsCoreVis: String, onWritten: (OutputSpec, Int) -> Unit) {
        for (spec in specs) {
            val filtered = filter(model, spec.profile, nsCore, nsCoreVis)
            // Formats without named graphs get every statement copied without its context, so all
            // graphs merge into the default graph; triples repeated across graphs collapse into
            // one, and out.size can be smaller than filtered.size.
            val out = if (spec.format.supportsGraphs) filtered
                else LinkedHashModel().also { m -> filtered.forEach { m.add(it.subject, it.predicate, it.`object`) } }
            // The namespaces are snapshotted with toList first, because out may be the model
            // itself when nothing was filtered and graphs are supported.
            model.namespaces.toList().forEach { out.setNamespace(it) }
            spec.file.absoluteFile.parentFile?.mkdirs()
            spec.file.outputStream().buffered().use { Rio.write(out, it, spec.format.rdfFormat) }
            onWritten(spec, out.size)
        }
    }

    /** The part of [model] that [profile] keeps. */
    fun filter(model: Model, profile: OutputSpec.Profile, nsCore: String, nsCoreVis: String): Model {
        // A non-filtering profile returns the very same model instance, not a copy.
        if (!profile.isFiltering) return model
        // A views graph is one holding visual (archvis:) resources.
        val viewsGraphs: Set<Resource?> = model.filter { it.predicate == RDF.TYPE && (it.`object` as? IRI)?.namespace == nsCoreVis }
            .map { it.context }.filterNotNull().toSet()
        // Diagram resources are collected from every graph, not only the views graphs.
        val diagrams: Set<Resource> = model.filter {
            it.predicate == RDF.TYPE && (it.`object`.stringValue() == nsCore + "View" || it.`object`.stringValue() == nsCore + "Diagram")
        }.map { it.subject }.toSet()
        val out = LinkedHashModel()
        for (st in model) {
            val keep = when (profile) {
                OutputSpec.Profile.NO_GEOMETRY ->
                    !(st.predicate.namespace == nsCoreVis && st.predicate.localName in GEOMETRY) && st.predicate.namespace != DC_NS
                OutputSpec.Profile.NO_VIEWS -> st.context !in viewsGraphs
                // Besides the views graphs, this drops any statement that has a diagram as its
                // subject or object, such as a link to a view from another graph.
                OutputSpec.Profile.NO_DIAGRAMS -> st.context !in viewsGraphs && st.subject !in diagrams && st.`object` !in diagrams
                OutputSpec.Profile.FULL -> true
            }
            if (keep) out.add(st)
        }
        return out
    }
}
