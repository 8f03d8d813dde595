/*
 * Converts one or more BPMN 2.0 XML files into a single merged RDF model and writes it to every
 * requested output artifact. Inputs are first filtered through the diagram index and the excluded
 * lifecycle states, and the identity lock is reconciled for withheld entries. Each kept file is
 * then parsed, emitted as RDF, checked against the identity lock, fed to a per-model collision
 * tracker and folded into the merged model together with its alias triples and statistics. After
 * all files are done, label variance and collisions are settled, references between files are
 * joined, the lock is written, the result is verified and it is written out. An Exception anywhere
 * is reported and ends the process with status 2.
 */
package archi.linked.converter.bpmn

import archi.linked.converter.core.ConceptCollisions
import archi.linked.converter.core.ConversionProvenance
import archi.linked.converter.core.ConversionVerifier
import archi.linked.converter.core.DeclaredIdentity
import archi.linked.converter.core.DiagramsIndex
import archi.linked.converter.core.IdentityAliases
import archi.linked.converter.core.IdentityLock
import archi.linked.converter.core.IriMinting
import archi.linked.converter.core.LifecycleState
import archi.linked.converter.core.ModelIdOption
import archi.linked.converter.core.ModelMetadata
import archi.linked.converter.core.OutputFormat
import archi.linked.converter.core.OutputSpec
import archi.linked.converter.core.RdfIo
import archi.linked.converter.core.TypeMapping
import archi.linked.converter.core.UriUtil
import archi.linked.converter.core.cli.CliRunner
import archi.linked.converter.core.cli.ProvenanceOptions

import java.io.File
import kotlin.system.exitProcess

import org.eclipse.rdf4j.model.Model
import org.eclipse.rdf4j.model.impl.LinkedHashModel
import org.eclipse.rdf4j.model.impl.SimpleValueFactory
import org.slf4j.Logger
import org.slf4j.LoggerFactory

import picocli.CommandLine

@CommandLine.Command(
    name = "convert",
    mixinStandardHelpOptions = true,
    description = ["Convert one or more BPMN 2.0 XML files to a single RDF dataset aligned to Linked.Archi core."]
)
/**
 * Picocli fills every annotated field from the command line before calling run, which reads them
 * all.
 */
class ConvertCommand : Runnable {
    private val log: Logger = LoggerFactory.getLogger(ConvertCommand::class.java)

    /**
     * Injected by picocli; run uses its parse result to tell whether --emit-direct-rel-triples was
     * typed explicitly or only took its default.
     */
    @CommandLine.Spec
    lateinit var spec: CommandLine.Model.CommandSpec

    /**
     * Arity 1..* makes picocli demand at least one file, but the diagram index filter can still
     * leave none to convert.
     */
    @CommandLine.Parameters(arity = "1..*", description = ["Input BPMN 2.0 XML file(s) (.bpmn, .xml)."])
    lateinit var inputs: List<File>

    @CommandLine.Option(
        names = ["-o", "--output"], required = true,
        description = ["Output artifact, as path[:FORMAT[:PROFILE]]. Repeatable: give it several times to write several artifacts from one conversion. " +
                "FORMAT is TRIG, TURTLE, JSONLD, RDFXML, NTRIPLES or NQUADS, defaulting to the file extension or --format. " +
                "PROFILE is full, no-geometry, no-views or no-diagrams (default: full): full is everything; no-geometry keeps the diagrams " +
                "and what is on them but drops coordinates and styling; no-views says which diagrams exist without their contents; " +
                "no-diagrams is the architecture alone. Example: -o out/m.trig -o out/m.ttl -o out/m-model.ttl:TURTLE:no-diagrams"]
    )
    /**
     * Each entry is parsed by OutputSpec.fromOptions, with --format and then TRIG as fallbacks for
     * the format.
     */
    lateinit var outputs: List<String>

    /**
     * Used for minting resource IRIs, for the alias IRIs built in aliasTriples and for joining
     * cross-file references.
     */
    @CommandLine.Option(names = ["--base-iri"], required = true, description = ["Base IRI for minting all resource IRIs, e.g. https://example.org/la/."])
    lateinit var baseIri: String

    @CommandLine.Option(names = ["--model-id"])
    var modelId: String? = null

    @CommandLine.Option(names = ["--format"])
    var formatName: String? = null

    @CommandLine.Option(names = ["--ns-core"], defaultValue = "https://meta.linked.archi/core#")
    lateinit var nsCore: String

    @CommandLine.Option(names = ["--ns-core-vis"], defaultValue = "https://meta.linked.archi/core-vis#")
    lateinit var nsCoreVis: String

    /**
     * Negatable, so --no-include-di turns it off; a bare --include-di falls back to true.
     */
    @CommandLine.Option(names = ["--include-di"], defaultValue = "true", negatable = true, fallbackValue = "true")
    var includeDi: Boolean = true

    @CommandLine.Option(names = ["--emit-ontology-imports"], defaultValue = "false")
    var emitOntologyImports: Boolean = false

    @CommandLine.Option(names = ["--type-mapping"])
    var typeMappingFile: File? = null

    @CommandLine.Option(
        names = ["--emit-skos-labels"], negatable = true, defaultValue = "true", fallbackValue = "true",
        description = ["Mirror bpmn:name to a language-tagged skos:prefLabel, the canonical Linked.Archi label required by bpmnsh:RequiredNameShape " +
            "(default: \${DEFAULT-VALUE}). bpmn:name is retained either way. --no-emit-skos-labels leaves the output without labels, which no longer " +
            "conforms to the published BPMN shapes."]
    )
    var emitSkosLabels: Boolean = true

    @CommandLine.Option(
        names = ["--label-language"],
        description = ["BCP-47 language tag for skos:prefLabel literals (default: \${DEFAULT-VALUE})."], defaultValue = "en"
    )
    var labelLanguage: String = "en"

    @CommandLine.Option(names = ["--emit-identifiers", "--emit-skos-notation"], defaultValue = "false",
        description = ["Write an element's bpmn:id as dcterms:identifier in place of bpmn:id. " +
            "--emit-skos-notation, this option's name up to 1.3.0, is still accepted."])
    var emitIdentifiers: Boolean = false

    @CommandLine.Option(names = ["--emit-bpmn-source-target"], defaultValue = "false")
    var emitBpmnSourceTarget: Boolean = false

    @CommandLine.Option(names = ["--emit-raw-di-geometry"], defaultValue = "false")
    var emitRawDiGeometry: Boolean = false

    @CommandLine.Option(names = ["--dual-typing"], defaultValue = "true", negatable = true, fallbackValue = "true")
    var dualTyping: Boolean = true

    @CommandLine.Option(names = ["--emit-direct-rel-triples"], defaultValue = "true", negatable = true, fallbackValue = "true")
    var emitDirectRelationshipTriples: Boolean = true

    @CommandLine.Option(names = ["--emit-extension-data"], defaultValue = "false",
        description = ["Map foreign children of bpmn:extensionElements onto the elements they annotate, " +
            "taking each child's own qualified name as the predicate. Off by default, because a file authored in a " +
            "modelling tool carries that tool's own extension elements."])
    var emitExtensionData: Boolean = false

    @CommandLine.Option(names = ["--ns-global-id"],
        description = ["Base IRI for extension rdf:resource values written without a prefix, so a bare id resolves into the cross-model graph. Requires --emit-extension-data."])
    /**
     * Only read when --emit-extension-data is on; run warns otherwise and passes it through
     * ensureHashOrSlash before use.
     */
    var nsGlobalId: String? = null

    @CommandLine.Option(names = ["--diagrams-root"])
    var diagramsRoot: File? = null

    @CommandLine.Option(names = ["--diagrams-index"])
    var diagramsIndex: File? = null

    @CommandLine.Option(names = ["--exclude-states"], split = ",",
        description = ["Leave index entries in these lifecycle states out of the run. Every state is converted by " +
            "default, so this is the only option that withholds one, and it cannot name all of them. " +
            "Accepted: draft, in-review, publish, deprecated, archived."])
    /**
     * Split on commas, so "--exclude-states draft,archived" yields two entries for
     * LifecycleState.selection.
     */
    var excludeStates: List<String> = emptyList()

    // Still accepted so existing command lines keep working; it no longer changes the selection.
    @Deprecated("Every state is converted by default, so there is nothing left to include.")
    @CommandLine.Option(names = ["--include-states"], split = ",", hidden = true,
        description = ["Deprecated and ignored: every state is converted by default."])
    /**
     * Only passed to LifecycleState.redundantSelectionNotice, which may produce a warning; it has
     * no effect on which files are converted.
     */
    var includeStates: List<String> = emptyList()

    @Deprecated("Every state is converted by default, so there is nothing left to include.")
    @CommandLine.Option(names = ["--include-drafts"], defaultValue = "false", hidden = true,
        description = ["Deprecated and ignored: drafts are converted by default."])
    /**
     * Like includeStates, only read to build the redundancy notice.
     */
    var includeDrafts: Boolean = false

    @CommandLine.Option(names = ["--require-id"], defaultValue = "false", description = [
        "Fail instead of deriving a model id from the input filename. Set this in publishing pipelines " +
            "so a model is only published under a declared id."
    ])
    /**
     * Passed to DeclaredIdentity.modelId for each file.
     */
    var requireId: Boolean = false

    @CommandLine.Option(names = ["--allow-identity-change"], defaultValue = "false", description = [
        "Accept a model or view id that differs from the one recorded in identity-lock.yaml, and update the record. " +
            "Without this, an undeclared change fails the run."
    ])
    /**
     * Passed to the identity lock's per-file reconcile.
     */
    var allowIdentityChange: Boolean = false

    @CommandLine.Option(names = ["--allow-state-change"], defaultValue = "false", description = [
        "Accept a lifecycle state that the recorded one cannot legally move to, and update the record. " +
            "Without this, an illegal transition fails the run."
    ])
    /**
     * Passed both to the reconcile of withheld entries and to the per-file reconcile.
     */
    var allowStateChange: Boolean = false

    @CommandLine.Mixin
    var provenanceOptions: ProvenanceOptions = ProvenanceOptions()

    /**
     * The steps run in a fixed order: nothing is written, neither the lock nor any output, until
     * every selected file has converted and the collision checks have passed.
     */
    override fun run() {
        try {
            val startTime = System.currentTimeMillis()
            // Parsing warnings go both to the log and to stderr, the pattern every warning in this
            // command follows.
            val outputSpecs = OutputSpec.fromOptions(outputs, formatName, OutputFormat.TRIG) { message ->
                log.warn(message); System.err.println("[WARN] $message")
            }

            // The converter and emitter are built once and shared by every input file.
            val metaModel = MetaModel.loadDefault()
            val converter = BpmnXmlToRdfConverter(metaModel = metaModel) { message ->
                log.warn(message)
                System.err.println("[WARN] $message")
            }
            // The emitter keeps state from its latest emit: lastEmittedIds is read right after
            // each file's emit, before the next file overwrites it.
            val emitter = LinkedArchiEmitter(metaModel) { System.err.println("[WARN] $it") }
            // With no --type-mapping file this gives an empty mapping, not a failure.
            val typeMapping = TypeMapping.loadOrEmpty(typeMappingFile)

            if (!emitExtensionData && nsGlobalId != null) {
                val msg = "--ns-global-id is ignored without --emit-extension-data: nothing else reads it."
                log.warn(msg); System.err.println("[WARN] $msg")
            }

            // Collects the triples and namespaces of every file; stats is folded with + once per
            // file.
            val merged = LinkedHashModel()
            var stats = ConversionStats()
            val convertedFiles = ArrayList<CrossFileReferences.ConvertedFile>()
            // Aggregated per model id, so the whole-model checks see every file of a model together.
            val collisionsByModel = LinkedHashMap<String, ConceptCollisions>()

            LifecycleState.redundantSelectionNotice(includeStates, includeDrafts)?.let { message ->
                log.warn(message)
                System.err.println("[WARN] $message")
            }
            // Combines the optional index, the diagrams root and the excluded states into one
            // selection that decides membership, metadata and withheld entries.
            val selection = DiagramsIndex.select(diagramsIndex, diagramsRoot, LifecycleState.selection(excludeStates))
            val activeInputs = inputs.filter { selection.includes(it) }
            // The run is not stopped here: with no active inputs the per-file loop does nothing,
            // and the later steps work on an empty merged model.
            if (activeInputs.isEmpty() && selection.isIndexed) {
                log.warn("No input file matched the diagram index. Check --diagrams-root and the file: paths.")
                System.err.println("[WARN] No input file matched the diagram index. Check --diagrams-root and the file: paths.")
            }
            // Resolution takes into account how many files remain after filtering and whether an
            // index drives the run.
            val explicitId = ModelIdOption.resolve(modelId, activeInputs.size, selection.isIndexed) { message ->
                log.warn(message)
                System.err.println("[WARN] $message")
            }
            // Run provenance is taken from the first input the selection keeps.
            val runProvenance: ConversionProvenance.Run? = activeInputs.firstOrNull()
                ?.let { provenanceOptions.resolve(it, "bpmn2linkedarchi", diagramsIndex = diagramsIndex) }

            // The lock is null when no identity-lock.yaml applies, and every later lock?. call is
            // then skipped.
            val lock = IdentityLock.beside(diagramsIndex)
            // Entries the selection holds back are reconciled too, so their drift is reported even
            // though they are not converted.
            lock?.reconcileWithheld(selection.withheld, allowStateChange)?.forEach { message ->
                log.warn(message)
                System.err.println("[WARN] $message")
            }

            activeInputs.forEach { input ->
                if (!input.exists()) {
                    // Throwing here skips the lock write and all outputs, even when earlier files
                    // have already converted.
                    throw IllegalArgumentException("Input file does not exist: ${input.absolutePath}")
                }

                // An id from the index wins over the one given on the command line.
                val selected = selection.metadataFor(input)
                // With no index entry for the file, selected is null and explicitId is used; for
                // example, an index id "orders" beats "--model-id x".
                val effectiveModelId = selected?.modelId ?: explicitId
                // Under --require-id this fails instead of deriving an id from the file name.
                val declaredModelId = DeclaredIdentity.modelId(effectiveModelId, input, requireId) { message ->
                    log.warn(message)
                    System.err.println("[WARN] $message")
                }

                // Checked before conversion, so an undeclared id or state change stops the run
                // before this file's triples are merged.
                lock?.reconcile(selection.pathOf(input), declaredModelId,
                    selected?.effectiveViewId, selected?.formerModelIds.orEmpty(), selected?.formerViewIds.orEmpty(),
                    selected?.state, allowIdentityChange, allowStateChange)

                // Options are rebuilt for each file, because the model id, the index metadata and
                // the input path differ from file to file.
                val options = ConversionOptions(
                    inputFile = input,
                    baseIri = baseIri,
                    modelId = declaredModelId,
                    nsCore = nsCore,
                    nsCoreVis = nsCoreVis,
                    typeMapping = typeMapping,
                    includeDi = includeDi,
                    emitDirectRelationshipTriples = emitDirectRelationshipTriples,
                    directRelTriplesRequested = spec.commandLine().parseResult
                        .hasMatchedOption("--emit-direct-rel-triples"),
                    emitOntologyImports = emitOntologyImports,
                    emitSkosLabels = emitSkosLabels,
                    emitIdentifiers = emitIdentifiers,
                    labelLanguage = labelLanguage,
                    emitBpmnSourceTarget = emitBpmnSourceTarget,
                    emitRawDiGeometry = emitRawDiGeometry,
                    dualTyping = dualTyping,
                    emitExtensionData = emitExtensionData,
                    nsGlobalId = nsGlobalId?.ensureHashOrSlash(),
                    diagramsRoot = diagramsRoot,
                    metadata = selected,
                    runProvenance = runProvenance
                )

                log.info("Converting BPMN: {}", input.absolutePath)
                val tParse0 = System.currentTimeMillis()
                // The XML is parsed into an intermediate structure that the emitter then turns
                // into RDF.
                val cmof = converter.convert(input.toPath(), baseIri, includeDi, false)
                // The three timestamps split each file's time into parsing (tParse1 - tParse0) and
                // emitting (tEmit1 - tParse1).
                val tParse1 = System.currentTimeMillis()

                val rdf = emitter.emit(cmof, options)
                val tEmit1 = System.currentTimeMillis()

                // References between files can only be closed once every file has been converted.
                convertedFiles.add(
                    CrossFileReferences.ConvertedFile(input.name, CrossFileReferences.targetNamespaceOf(cmof), emitter.lastEmittedIds)
                )

                // The concept identity collision check, run per file against nothing else, would never see one
                // across two files of the same model.
                collisionsByModel.getOrPut(declaredModelId) { ConceptCollisions() }.inspect(rdf, input.name)

                // Namespaces are copied before the triples; on rdf4j models a prefix set by a
                // later file replaces the same prefix from an earlier one.
                rdf.namespaces.forEach { merged.setNamespace(it) }
                merged.addAll(rdf)
                // Alias triples keep former model and view ids resolving to the current ones.
                merged.addAll(aliasTriples(selected, declaredModelId, selected?.effectiveViewId))

                // For example, a file that took 120 ms to parse and 30 ms to emit adds
                // parseTimeMs 120 and emitTimeMs 30 to the running totals.
                val fileStats = StatsCollector.collect(rdf, input.name, declaredModelId, options)
                stats = stats + fileStats.copy(parseTimeMs = tParse1 - tParse0, emitTimeMs = tEmit1 - tParse1)
            }

            // Label variance is settled on the merged model before any collision can fail the run.
            collisionsByModel.values.forEach { collisions ->
                collisions.resolveLabelVariance(merged) { message ->
                    log.warn(message); System.err.println("[WARN] $message")
                }
            }
            // Every file is inspected before any is refused, so a single run reports every collision it holds
            // rather than one per rerun.
            collisionsByModel.forEach { (modelId, collisions) -> collisions.requireNoCollisions(modelId) }

            // Needs the ids gathered in convertedFiles for every file, which is why it runs after
            // the loop; it returns the number of references joined.
            val joined = CrossFileReferences.resolve(merged, convertedFiles, baseIri) { message ->
                log.warn(message); System.err.println("[WARN] $message")
            }
            if (joined > 0) log.info("Joined {} reference(s) between the files of this run", joined)

            // Written only after every file has converted.
            lock?.write()

            // Checks the merged model against the converter's own output contract and reports
            // problems only as warnings.
            ConversionVerifier.reportOwnContract(
                model = merged,
                sourceLabel = activeInputs.joinToString(", ") { it.name },
                nsCore = nsCore,
                nsCoreVis = nsCoreVis,
                warn = { message -> log.warn(message); System.err.println("[WARN] $message") }
            )

            // Every output spec is written from the same merged model, and the callback runs once
            // per artifact written.
            RdfIo.writeAll(merged, outputSpecs, nsCore, nsCoreVis) { spec, triples ->
                log.info("Done. Triples: {}, output: {}", triples, spec.file.absolutePath)
                System.err.println(
                    "Converted OK — ${triples} triples (${activeInputs.size} file(s)) → ${spec.file.absolutePath}" +
                        if (spec.profile.isFiltering) " [${spec.profile.id}]" else ""
                )
            }
        } catch (ex: Exception) {
            // Errors that CliRunner classes as user errors are logged without a stack trace, all
            // others with one.
            if (CliRunner.isUserError(ex)) log.error("Conversion failed: {}", ex.message)
            else log.error("Conversion failed: {}", ex.message, ex)
            System.err.println("[ERROR] Conversion failed: ${ex.message}")
            // The JVM is ended with status 2 here rather than the error being passed back to
            // picocli.
            exitProcess(2)
        }
    }

    /**
     * Alias triples linking the current model and view IRIs to those minted from their former ids.
     */
    private fun aliasTriples(
        metadata: ModelMetadata?, modelId: String, viewId: String?
    ): Model {
        // Without index metadata there are no former ids, so an empty model is returned.
        val out = LinkedHashModel()
        metadata ?: return out

        val vf = SimpleValueFactory.getInstance()
        // Minting uses the "bpmn" segment, the same base IRI and the current model id, so every
        // alias points at IRIs of this run.
        val current = IriMinting(vf, baseIri, "bpmn", modelId)
        // All alias triples go into the current model's provenance graph.
        val graph = current.provenanceGraphIri()

        // Each former id adds two aliases, one to its current model IRI form and one to its legacy
        // form; for example, former ids ["a", "b"] give four.
        metadata.formerModelIds.forEach { former ->
            val formerModel = IriMinting(vf, baseIri, "bpmn", former)
            out.addAll(IdentityAliases.emit(graph, current.modelIri(), formerModel.modelIri()))
            // The legacy form of the former model IRI is aliased as well.
            out.addAll(IdentityAliases.emit(graph, current.modelIri(), formerModel.legacyModelIri()))
        }
        // View aliases are only emitted when the index supplies a view id; former view ids are
        // minted under the current model, not under a former one.
        viewId?.let {
            metadata.formerViewIds.forEach { former ->
                out.addAll(IdentityAliases.emit(graph, current.viewIri(it), current.viewIri(former)))
            }
        }
        return out
    }
}

/** Extension to ensure a BASE URI has a trailing hash or slash. */
private fun String.ensureHashOrSlash(): String =
    UriUtil.ensureNamespaceTerminator(this)
