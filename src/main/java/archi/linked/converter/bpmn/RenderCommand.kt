/*
 * Renders BPMN XML files to SVG by supplying BPMN-specific hooks to BaseRenderCommand. prepare
 * builds a BpmnSvgRenderer from a shape renderer registry, and renderOne hands each input/output
 * pair to that renderer. Because renderer is lateinit, prepare must run before any renderOne call,
 * or the access throws UninitializedPropertyAccessException.
 */
package archi.linked.converter.bpmn

import archi.linked.converter.bpmn.svg.BpmnSvgRenderer
import archi.linked.converter.bpmn.svg.ShapeConfigLoader
import archi.linked.converter.bpmn.svg.SvgModelMetadata
import archi.linked.converter.bpmn.svg.defaultShapeRendererRegistry
import archi.linked.converter.core.ModelMetadata
import archi.linked.converter.svg.BaseRenderCommand
import java.io.File
import picocli.CommandLine

@CommandLine.Command(
    name = "render",
    mixinStandardHelpOptions = true,
    description = ["Render one or more BPMN 2.0 XML files to SVG diagrams (from BPMNDI geometry)."],
)
class RenderCommand : BaseRenderCommand() {

    override val notation = "bpmn"

    @CommandLine.Option(
        names = ["--shape-config"],
        description = ["YAML file mapping BPMN element types to style overrides (fill, stroke, strokeWidth, icon)."],
    )
    var shapeConfig: File? = null

    private lateinit var renderer: BpmnSvgRenderer

    /**
     * When --shape-config is given, the registry loaded from that YAML file is used. If the option
     * is absent, or loading yields null, the default registry is used.
     */
    override fun prepare() {
        val registry = shapeConfig
            ?.let { ShapeConfigLoader.load(it) }
            ?: defaultShapeRendererRegistry()
        renderer = BpmnSvgRenderer(registry)
    }

    /**
     * Metadata is converted to its SVG form only when present; a null metadata reaches the
     * renderer as null.
     */
    override fun renderOne(input: File, output: File, elementBaseIri: String?, metadata: ModelMetadata?) {
        renderer.render(input, output, elementBaseIri, metadata?.toSvgMetadata())
    }
}

private fun ModelMetadata.toSvgMetadata() = SvgModelMetadata(
    title = title, author = author, version = version,
    created = created, modified = modified, description = description,
)
