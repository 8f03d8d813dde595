/* PROV-O statements for one conversion run: the activity, its agent, what it used and generated. */
package archi.linked.converter.core

import org.eclipse.rdf4j.model.IRI
import org.eclipse.rdf4j.model.Resource
import org.eclipse.rdf4j.model.Statement
import org.eclipse.rdf4j.model.Value
import org.eclipse.rdf4j.model.impl.SimpleValueFactory
import org.eclipse.rdf4j.model.vocabulary.DCTERMS
import org.eclipse.rdf4j.model.vocabulary.PROV
import org.eclipse.rdf4j.model.vocabulary.RDF
import org.eclipse.rdf4j.model.vocabulary.RDFS

object ConversionProvenance {
    private val vf = SimpleValueFactory.getInstance()

    /** One run of a converter; [commit] is the source revision converted. */
    data class Run(val converterId: String, val commit: String? = null, val runId: String? = null, val startedAt: String? = null)

    /** What a bundle graph holds: content lifted from source files, or content the converter curates. */
    sealed class Content {
        data class Lifted(val sources: List<GitProvenance.SourceRef>) : Content()
        object Curated : Content()
    }

    /**
     * Adds this run's statements to provenanceGraph: the activity and its software agent, the
     * model IRI or IRIs it generated, and, when the source has a blob URL, that source as an
     * entity the activity used and archModelIri derives from.
     */
    fun emit(provenanceGraph: IRI, baseIri: String, modelIri: IRI, archModelIri: IRI,
             source: GitProvenance.SourceRef, provenance: Run): List<Statement> {
        val out = ArrayList<Statement>()
        fun add(s: Resource, p: IRI, o: Value) { out += vf.createStatement(s, p, o, provenanceGraph) }
        val activity = activityIri(baseIri, provenance)
        // The agent IRI depends only on the base and the converter id, so every run of one
        // converter shares one agent.
        val agent = vf.createIRI("${UriUtil.normalizeBase(baseIri)}agent/${IriSegment.encode(provenance.converterId)}")
        add(activity, RDF.TYPE, PROV.ACTIVITY)
        add(activity, PROV.WAS_ASSOCIATED_WITH, agent)
        provenance.runId?.let { add(activity, DCTERMS.IDENTIFIER, vf.createLiteral(it)) }
        provenance.startedAt?.let { add(activity, PROV.STARTED_AT_TIME, vf.createLiteral(it, vf.createIRI("http://www.w3.org/2001/XMLSchema#dateTime"))) }
        add(agent, RDF.TYPE, PROV.SOFTWARE_AGENT)
        add(agent, RDFS.LABEL, vf.createLiteral(provenance.converterId))
        add(modelIri, PROV.WAS_GENERATED_BY, activity)
        // archModelIri gets its own wasGeneratedBy only when it differs from modelIri, so no
        // statement is added twice.
        if (archModelIri != modelIri) add(archModelIri, PROV.WAS_GENERATED_BY, activity)
        // Without a blob URL no source statements are made at all, not even prov:used.
        sourceIri(source)?.let { src ->
            add(src, RDF.TYPE, PROV.ENTITY)
            (source.commit ?: provenance.commit)?.let { add(src, DCTERMS.HAS_VERSION, vf.createLiteral(it)) }
            add(activity, PROV.USED, src)
            add(archModelIri, PROV.WAS_DERIVED_FROM, src)
        }
        return out
    }

    /**
     * Each bundle graph is typed prov:Bundle and linked to the same activity IRI that emit mints
     * for this Run. Lifted content also gets wasDerivedFrom for each source that has a blob URL.
     * Curated content gets only the first two statements.
     */
    fun emitBundles(provenanceGraph: IRI, baseIri: String, bundleGraphs: Map<IRI, Content>, provenance: Run): List<Statement> {
        val activity = activityIri(baseIri, provenance)
        return bundleGraphs.flatMap { (graph, content) ->
            val st = mutableListOf(
                vf.createStatement(graph, RDF.TYPE, PROV.BUNDLE, provenanceGraph),
                vf.createStatement(graph, PROV.WAS_GENERATED_BY, activity, provenanceGraph),
            )
            if (content is Content.Lifted) content.sources.mapNotNull(::sourceIri)
                .forEach { st += vf.createStatement(graph, PROV.WAS_DERIVED_FROM, it, provenanceGraph) }
            st
        }
    }

    private fun sourceIri(source: GitProvenance.SourceRef): IRI? = source.blobUrl?.let(vf::createIRI)

    private fun activityIri(baseIri: String, run: Run): IRI {
        // The key is runId when set, else the present parts joined by '-'. For example, converter
        // "bpmn" with commit "abc" and no start time gives "bpmn-abc". Runs without runId or
        // startedAt at the same commit therefore share one activity IRI.
        val key = run.runId ?: listOfNotNull(run.converterId, run.commit, run.startedAt).joinToString("-")
        return vf.createIRI("${UriUtil.normalizeBase(baseIri)}run/${IriSegment.encode(key)}")
    }
}
