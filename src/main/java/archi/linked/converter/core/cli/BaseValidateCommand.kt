/*
 * Validates RDF files against published SHACL shapes with RDF4J's SHACL engine. A subclass names
 * the converter, the default shape and ontology documents, and how shape tokens and aliases
 * expand. The documents come from an AssetStore (fetched, or read from the asset directory when
 * offline). Exit status: 0 when the data conforms, 1 on violations, 2 on an error.
 */
package archi.linked.converter.core.cli

import archi.linked.converter.core.validation.AssetStore
import archi.linked.converter.core.validation.PublishedAssets
import java.io.File
import java.util.concurrent.Callable
import org.eclipse.rdf4j.model.IRI
import org.eclipse.rdf4j.model.Model
import org.eclipse.rdf4j.model.Resource
import org.eclipse.rdf4j.model.impl.LinkedHashModel
import org.eclipse.rdf4j.model.util.Models
import org.eclipse.rdf4j.model.vocabulary.RDF4J
import org.eclipse.rdf4j.model.vocabulary.SHACL
import org.eclipse.rdf4j.repository.RepositoryException
import org.eclipse.rdf4j.repository.sail.SailRepository
import org.eclipse.rdf4j.rio.RDFFormat
import org.eclipse.rdf4j.rio.Rio
import org.eclipse.rdf4j.sail.memory.MemoryStore
import org.eclipse.rdf4j.sail.shacl.ShaclSail
import org.eclipse.rdf4j.sail.shacl.ShaclSailValidationException
import picocli.CommandLine

abstract class BaseValidateCommand : Callable<Int> {

    /**
     * converterId names the subdirectory of the asset directory where this converter's documents
     * are kept.
     */
    abstract val converterId: String

    /** Shape documents used when --shapes is not given. */
    abstract fun defaultShapeAssets(): List<PublishedAssets.Asset>

    /** Expands alias tokens such as "all" into shape document names. */
    abstract fun expandShapeAliases(tokens: List<String>): List<String>

    /** Ontology documents loaded beside the data, so subclass targets apply. */
    abstract fun defaultOntologyAssets(): List<PublishedAssets.Asset>

    /** Alias names that stand for single shapes, by shape IRI. */
    abstract fun shapeAliases(): Map<String, List<String>>

    @CommandLine.Parameters(arity = "1..*", description = ["RDF file(s) to validate (TriG, Turtle, JSON-LD, RDF/XML, N-Triples, N-Quads)."])
    lateinit var inputs: List<File>

    @CommandLine.Option(names = ["--shapes"], split = ",",
        description = ["Shape documents or shapes to validate against, by name or alias (e.g. all, di, labels). Default: the default shapes."])
    /**
     * The tokens go through expandShapeAliases before they are looked up.
     */
    var shapes: List<String> = emptyList()

    @CommandLine.Option(names = ["--asset-dir", "--cache-dir"],
        description = ["Parent directory used to hold fetched documents.", "Default: <java.io.tmpdir>/linked-archi-assets"])
    var assetDir: File? = null

    @CommandLine.Option(names = ["--offline", "--no-download"],
        description = ["Never fetch over the network; use documents already present in the asset directory."])
    var offline = false

    /**
     * Any exception becomes status 2, including a parse error, a failed fetch or an unknown shape
     * token; violations give 1 through validate.
     */
    override fun call(): Int = try {
        val store = AssetStore(assetDir ?: File(System.getProperty("java.io.tmpdir"), "linked-archi-assets"), converterId, offline)
        // Shapes are selected, and fetched if needed, before any input is read, so a bad --shapes
        // token fails before parsing.
        val shapesModel = selectShapes(store)
        val data = LinkedHashModel()
        for (input in inputs) {
            require(input.isFile) { "Input file does not exist: ${input.path}" }
            val format = Rio.getParserFormatForFileName(input.name).orElse(RDFFormat.TRIG)
            // Statements are added without their context, so all named graphs of all inputs merge
            // into one graph for SHACL; an unknown extension is parsed as TriG.
            input.inputStream().use { stream -> Rio.parse(stream, "", format).forEach { data.add(it.subject, it.predicate, it.`object`) } }
        }
        // Ontology triples go into the same data model, so they are validated along with the
        // inputs and counted in the size reported on success.
        defaultOntologyAssets().forEach { asset -> data.addAll(parse(store, asset)) }
        validate(data, shapesModel)
    } catch (ex: Exception) {
        System.err.println("[ERROR] Validation failed: ${ex.message}")
        2
    }

    /** The shapes that --shapes names: whole documents by name, single shapes by alias or IRI. */
    private fun selectShapes(store: AssetStore): Model {
        if (shapes.isEmpty()) return LinkedHashModel().apply { defaultShapeAssets().forEach { addAll(parse(store, it)) } }
        // Documents are known by name; a name that appears in both lists maps to the entry that
        // comes later.
        val known = (defaultShapeAssets() + PublishedAssets.BPMN_ALL_SHAPES).associateBy { it.name }
        val aliases = shapeAliases()
        val out = LinkedHashModel()
        // The pool unites every known document; it is built on the first token that is not a
        // document name and then reused.
        var pool: Model? = null
        for (token in expandShapeAliases(shapes)) {
            val asset = known[token]
            if (asset != null) { out.addAll(parse(store, asset)); continue }
            // A token is tried as a document name, then as an alias, then as a literal IRI if it
            // contains "://"; anything else fails with the known names listed.
            val iris = aliases[token] ?: listOf(token).takeIf { token.contains("://") }
                ?: throw IllegalArgumentException("Unknown shape or alias '$token'. Known: ${(known.keys + aliases.keys).joinToString()}")
            val all = pool ?: LinkedHashModel().apply { known.values.forEach { addAll(parse(store, it)) } }.also { pool = it }
            for (iri in iris) {
                val shape = all.subjects().firstOrNull { it.stringValue() == iri }
                    ?: throw IllegalArgumentException("Shape <$iri> is in none of the shape documents.")
                copyDescription(all, shape, out)
            }
        }
        return out
    }

    /** Copies a shape's statements and those of the blank nodes it reaches. */
    private fun copyDescription(from: Model, subject: Resource, to: Model) {
        for (st in from.filter(subject, null, null)) {
            // Recursion follows only blank-node objects, and only when add reports a new
            // statement, so cycles and shared nodes are visited once; IRI-named nodes that a shape
            // references are not copied.
            if (to.add(st) && st.`object`.isBNode) copyDescription(from, st.`object` as Resource, to)
        }
    }

    /**
     * The asset URL is the base, so relative IRIs resolve against the published location.
     */
    private fun parse(store: AssetStore, asset: PublishedAssets.Asset): Model =
        store.resolve(asset).open().use { Rio.parse(it, asset.url, RDFFormat.TURTLE) }

    private fun validate(data: Model, shapesModel: Model): Int {
        val repo = SailRepository(ShaclSail(MemoryStore()))
        try {
            repo.connection.use { conn ->
                conn.begin()
                // Shapes are committed in their own transaction into the shape graph first; the
                // later data commit is what triggers validation.
                conn.add(shapesModel, RDF4J.SHACL_SHAPE_GRAPH)
                conn.commit()
                conn.begin()
                conn.add(data)
                try {
                    conn.commit()
                } catch (ex: RepositoryException) {
                    // Only a SHACL validation failure is reported as violations; any other
                    // repository error is rethrown and ends as status 2 in call.
                    val cause = ex.cause as? ShaclSailValidationException ?: throw ex
                    conn.rollback()
                    report(cause.validationReportAsModel())
                    return 1
                }
            }
        } finally {
            repo.shutDown()
        }
        System.err.println("Conforms: ${data.size} triple(s) from ${inputs.size} file(s).")
        return 0
    }

    private fun report(report: Model) {
        // Each sh:result is printed to stdout, with "-" for a missing property, while the summary
        // goes to stderr.
        val results = report.filter(null, SHACL.RESULT, null).objects().filterIsInstance<Resource>()
        for (r in results) {
            fun value(p: IRI) = Models.getProperty(report, r, p).map { it.stringValue() }.orElse("-")
            println("Violation: focus <${value(SHACL.FOCUS_NODE)}> path <${value(SHACL.RESULT_PATH)}>: ${value(SHACL.RESULT_MESSAGE)}")
        }
        System.err.println("Does not conform: ${results.size} violation(s).")
    }
}
