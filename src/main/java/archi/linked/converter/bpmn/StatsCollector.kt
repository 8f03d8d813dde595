/*
 * Counts typed resources in one converted RDF model and packages the counts as statistics for a
 * single file. Each count is the number of distinct subjects with a given rdf:type. Most class
 * IRIs are resolved through the options' type mapping, with a default built from the core or
 * visual namespace. The same figures fill both the one-entry file breakdown and the totals.
 */
package archi.linked.converter.bpmn

import org.eclipse.rdf4j.model.IRI
import org.eclipse.rdf4j.model.Model
import org.eclipse.rdf4j.model.impl.SimpleValueFactory
import org.eclipse.rdf4j.model.vocabulary.RDF

object StatsCollector {

    fun collect(model: Model, fileName: String, modelId: String, opts: ConversionOptions): ConversionStats {
        val vf = SimpleValueFactory.getInstance()

        // subjects() yields a set, so a resource stated twice with the same type counts once; a
        // resource carrying two of the counted types counts under each.
        fun countType(type: IRI) = model.filter(null, RDF.TYPE, type).subjects().size

        // The prefixed name and a namespace-based default are passed to the mapping, so a remapped
        // vocabulary changes which types are counted.
        val archElement = vf.createIRI(
            opts.typeMapping.vocabIri("arch:Element", opts.nsCore + "Element")
        )
        val archQualRel = vf.createIRI(
            opts.typeMapping.vocabIri("arch:QualifiedRelationship", opts.nsCore + "QualifiedRelationship")
        )
        val archDiagram = vf.createIRI(
            opts.typeMapping.vocabIri("arch:Diagram", opts.nsCore + "Diagram")
        )
        val archvisNode = vf.createIRI(
            opts.typeMapping.vocabIri("archvis:ArchNode", opts.nsCoreVis + "ArchNode")
        )
        val archvisLink = vf.createIRI(
            opts.typeMapping.vocabIri("archvis:Link", opts.nsCoreVis + "Link")
        )

        val elements = countType(archElement)
        val relationships = countType(archQualRel)
        val diagrams = countType(archDiagram)
        val shapes = countType(archvisNode)
        val edges = countType(archvisLink)

        // BPMN labels have bpmn:BPMNLabel type - count separately for precision
        val bpmnLabel = vf.createIRI("https://meta.linked.archi/bpmn/di#", "BPMNLabel")
        val labels = countType(bpmnLabel)

        // The folder type is built straight from nsCore without consulting the type mapping.
        val archFolder = vf.createIRI(opts.nsCore + "Folder")
        val folders = countType(archFolder)

        val fileStats = ConversionStats.FileStats(
            fileName = fileName,
            modelId = modelId,
            elements = elements,
            relationships = relationships,
            diagrams = diagrams,
            shapes = shapes - labels, // Exclude label shapes from count
            edges = edges,
            labels = labels,
            triples = model.size,
        )

        // filesConverted is 1 because only this model is counted; shapes exclude labels as above,
        // e.g. 10 ArchNode subjects and 3 BPMNLabel subjects report shapes 7 and labels 3.
        return ConversionStats(
            filesConverted = 1,
            elements = elements,
            relationships = relationships,
            diagrams = diagrams,
            shapes = shapes - labels,
            edges = edges,
            labels = labels,
            folders = folders,
            totalTriples = model.size,
            perFile = listOf(fileStats),
        )
    }
}
