package archi.linked.converter.bpmn

import archi.linked.converter.core.ConversionProvenance
import archi.linked.converter.core.ModelMetadata
import archi.linked.converter.core.TypeMapping
import java.io.File

/**
 * Options for the BPMN conversion.
 *
 * Namespaces and [typeMapping] can be overridden to target non-standard vocabulary locations
 * or to remap individual element types.
 */
data class ConversionOptions(
    // --- Input/output targeting ---
    val inputFile: File,
    val baseIri: String,
    val modelId: String,

    // --- Namespace prefixes (override for non-standard vocabulary locations) ---
    val nsCore: String = "https://meta.linked.archi/core#",
    val nsCoreVis: String = "https://meta.linked.archi/core-vis#",
    val nsBpmnViewpoints: String = "https://meta.linked.archi/bpmn/viewpoints#",

    /** Maps element type names to additional rdf:type IRIs. Empty by default. */
    val typeMapping: TypeMapping = TypeMapping.EMPTY,

    /** Whether to include diagram (DI) data. Default true. */
    val includeDi: Boolean = true,

    /** Whether to emit direct relationship triples alongside the relationship nodes. Default true. */
    val emitDirectRelationshipTriples: Boolean = true,

    /**
     * Whether the user explicitly asked for direct relationship triples. Kept separate from
     * [emitDirectRelationshipTriples] so an explicit request can be told apart from the default.
     * Default false.
     */
    val directRelTriplesRequested: Boolean = false,

    // --- Ontology metadata layer ---
    /** Emit ontology imports. Default false. */
    val emitOntologyImports: Boolean = false,
    /** Emit SKOS labels. Default true. */
    val emitSkosLabels: Boolean = true,

    // --- Identifier annotation ---
    /** Whether to emit identifier annotations. Default false. */
    val emitIdentifiers: Boolean = false,
    /** Language tag for labels (default "en"). */
    val labelLanguage: String = "en",

    // --- BPMN-specific interop features ---
    /** Emit source/target triples on BPMN relationship nodes. Default false. */
    val emitBpmnSourceTarget: Boolean = false,
    /** Emit raw DI geometry. Default false. */
    val emitRawDiGeometry: Boolean = false,
    /** Emit additional dual-type triples. Default true. */
    val dualTyping: Boolean = true,
    /** Emit extension data. Default false. */
    val emitExtensionData: Boolean = false,
    /** Override for the global identifier namespace; `null` means no override. */
    val nsGlobalId: String? = null,

    /** Root directory of the source diagrams; null when unknown. */
    val diagramsRoot: File? = null,

    /** Model-level metadata; null when not available. */
    val metadata: ModelMetadata? = null,

    /** Run provenance for the conversion; null when not available. */
    val runProvenance: ConversionProvenance.Run? = null,
)
