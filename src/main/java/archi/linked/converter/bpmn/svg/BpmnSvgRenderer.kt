/*
 * Converts a BPMN XML file with DI layout data into one standalone SVG document and writes it to
 * disk. `render` reads the metadata and the model, takes the first diagram's plane and computes a
 * bounding box over shapes of positive size. From that box it derives the canvas size and the
 * dx/dy offsets. It then appends containers, edges, inner shapes and the metadata box in that
 * order, so later output paints over earlier output. All drawing helpers append to one shared
 * StringBuilder and use the same offsets, while non-container shapes are drawn by the registry. On
 * any failure the output file is deleted and an IllegalArgumentException carries the message built
 * by `diagnose`.
 */
package archi.linked.converter.bpmn.svg

import java.io.File
import java.net.URLEncoder

import org.camunda.bpm.model.bpmn.Bpmn
import org.camunda.bpm.model.bpmn.BpmnModelInstance
import org.camunda.bpm.model.bpmn.instance.FlowElement
import org.camunda.bpm.model.bpmn.instance.Lane
import org.camunda.bpm.model.bpmn.instance.Participant
import org.camunda.bpm.model.bpmn.instance.SequenceFlow
import org.camunda.bpm.model.bpmn.instance.SubProcess
import org.camunda.bpm.model.bpmn.instance.bpmndi.BpmnDiagram
import org.camunda.bpm.model.bpmn.instance.bpmndi.BpmnEdge
import org.camunda.bpm.model.bpmn.instance.bpmndi.BpmnPlane
import org.camunda.bpm.model.bpmn.instance.bpmndi.BpmnShape

/**
 * Renders a BPMN XML file to a standalone SVG with dynamically computed dimensions.
 *
 * <p>It uses bpmn-model's BPMN DI layout data directly to draw shapes, connectors, and labels.
 *
 * <h3>Dynamic dimensions</h3>
 * <p>The output SVG {@code width}/{@code height} attributes and {@code viewBox} are computed
 * from the bounding box of all BPMN DI shapes, with 20px padding.
 *
 * <p>Rendering of individual shapes is delegated to {@link ShapeRenderer} implementations
 * resolved from {@link ShapeRendererRegistry}. Consumers can supply a custom registry by
 * constructing {@code BpmnSvgRenderer} with an explicit registry instance.
 *
 * <h3>Edge rendering</h3>
 * <p>BPMN DI waypoints rendered as SVG {@code <path>} polyline. Sequence flow name labels are
 * rendered at the edge midpoint.
 */
class BpmnSvgRenderer @JvmOverloads constructor(
    /** Registry of shape renderers to use during SVG rendering. Defaults to
     *  [defaultShapeRendererRegistry]. Supply a custom registry to
     *  override or extend built-in rendering for BPMN element subtypes. */
    private val registry: ShapeRendererRegistry = defaultShapeRendererRegistry()
) {

    /**
     * Renders the given BPMN input file and writes the SVG to [output].
     *
     * <p>The output SVG dimensions and viewBox are computed from the BPMN DI bounds of
     * all shapes in the diagram, with 20px padding on all sides.
     *
     * @param input           the BPMN XML file to render
     * @param output          destination for the generated SVG file
     * @param elementBaseIri  optional IRI base prefix for element hyperlinks; when non-null,
     *                        each rendered non-container shape whose element has an id is wrapped
     *                        in an SVG {@code <a href="…">} element pointing to
     *                        {@code elementBaseIri + URL-encoded bpmnId}. {@code null} = no links.
     * @throws IllegalArgumentException if the input file cannot be parsed or written
     */
    fun render(
        input: File, output: File, elementBaseIri: String? = null,
        metadata: SvgModelMetadata? = null
    ) {
        // Failures from parsing, building or writing all reach the catch below, so a caller sees
        // only IllegalArgumentException.
        try {
            val bpmnModelMeta = BpmnMetadataReader.read(input)
            // Caller metadata is merged with the file's own; without it, the file's metadata goes
            // through takeIfAny, and a null result means no metadata box is drawn.
            val effectiveMeta = if (metadata != null) bpmnModelMeta.mergeWith(metadata) else bpmnModelMeta.takeIfAny()
            // The input file is read a second time here, separately from the metadata reader
            // above.
            val model: BpmnModelInstance = Bpmn.readModelFromFile(input)

            // Only the first BpmnDiagram is used; with none, the plane is null, shapes and edges
            // are empty, and the fallback canvas below applies.
            val diagram = model.getModelElementsByType(BpmnDiagram::class.java).firstOrNull()
            val plane: BpmnPlane? = diagram?.bpmnPlane

            val shapes = plane?.getChildElementsByType(BpmnShape::class.java) ?: emptyList()
            val edges = plane?.getChildElementsByType(BpmnEdge::class.java) ?: emptyList()

            // ── Compute bounding box ──────────────────────────────────────────────
            var minX = Double.MAX_VALUE
            // Min values start at the largest double and max values at its negative, so the first
            // valid shape sets all four.
            var minY = Double.MAX_VALUE
            var maxX = -Double.MAX_VALUE
            var maxY = -Double.MAX_VALUE
            var hasValidBounds = false

            for (shape in shapes) {
                val b = shape.bounds ?: continue
                // Shapes with zero, negative or NaN width or height are left out of the box but
                // are still drawn later, since the drawing helpers only skip null bounds.
                if (!(b.width > 0 && b.height > 0)) continue
                minX = minOf(minX, b.x)
                minY = minOf(minY, b.y)
                maxX = maxOf(maxX, b.x + b.width)
                maxY = maxOf(maxY, b.y + b.height)
                hasValidBounds = true
            }

            // With no usable shape the content area is 400x200, giving a 440x240 canvas before any
            // metadata box.
            if (!hasValidBounds) {
                minX = 0.0; minY = 0.0; maxX = 400.0; maxY = 200.0
            }

            val padding = 20.0
            // Metadata info box height (when any metadata value is present)
            // Adjusted for text wrapping — long descriptions span multiple lines.
            val metaRows = effectiveMeta?.let { m ->
                listOf(m.title, m.version, m.author, m.created, m.modified, m.description)
                    .filterNotNull()
                    .sumOf { wrapText(escapeXml(it), 220.0).size }
            } ?: 0
            // Mirrors the box height in renderMetadataBox (6 + lines*14 + 6) plus one padding gap,
            // so the constants 6.0, 14.0 and 220.0 must stay in step with it; for example, 3
            // wrapped lines give 6+42+6+20 = 74.
            val metaBoxH = if (metaRows > 0) 6.0 + metaRows * 14.0 + 6.0 + padding else 0.0
            // toInt truncates; for example, shapes spanning x=100 to 600 give 500 + 40 = 540. With a
            // metadata box (x=10, 297 wide, see renderMetadataBox) the canvas is at least 317 wide.
            val svgWidth = maxOf((maxX - minX) + padding * 2, if (metaRows > 0) 317.0 else 0.0).toInt()
            val svgHeight = ((maxY - minY) + padding * 2 + metaBoxH).toInt()
            // dx/dy move the content into the padded canvas; dy also leaves room for the metadata box at the top
            val dx = padding - minX
            // For example, with minY=50 and metaBoxH=74, dy = 20-50+74 = 44, so the topmost shape
            // lands at y=94, just below the reserved band.
            val dy = padding - minY + metaBoxH

            // ── Build SVG document ───────────────────────────────────────────────
            val svg = StringBuilder()
            svg.appendLine("""<?xml version="1.0" encoding="UTF-8"?>""")
            // Width, height and viewBox use the same numbers, so one user unit maps to one pixel.
            svg.appendLine("""<svg width="$svgWidth" height="$svgHeight" viewBox="0 0 $svgWidth $svgHeight" xmlns="http://www.w3.org/2000/svg">""")

            // Arrowhead marker
            svg.appendLine("""<defs>""")
            // renderEdge refers to this marker by its id; refX=9 places the arrow tip at the
            // path's end point.
            svg.appendLine("""<marker id="arrowhead" markerWidth="10" markerHeight="7" refX="9" refY="3.5" orient="auto" markerUnits="strokeWidth">""")
            svg.appendLine("""<polygon points="0 0, 10 3.5, 0 7" fill="#333"/>""")
            svg.appendLine("""</marker>""")
            svg.appendLine("""</defs>""")

            // Render containers first (Participant/Lane/SubProcess), then flows and inner shapes
            val (containerShapes, innerShapes) = shapes.partition {
                // partition keeps document order within each group, so nested containers keep
                // their relative paint order.
                val el = it.bpmnElement
                el is Participant || el is Lane || el is SubProcess
            }

            // Containers are drawn first so they sit behind edges and shapes.
            for (shape in containerShapes) renderContainer(svg, shape, dx, dy)
            // Edges come before inner shapes so shapes cover the line ends.
            for (edge in edges) renderEdge(svg, edge, dx, dy)
            for (shape in innerShapes) renderShape(svg, shape, dx, dy, elementBaseIri)

            // metadata block rendered last, on top of everything
            if (effectiveMeta != null) renderMetadataBox(svg, effectiveMeta)

            svg.appendLine("</svg>")
            // parentFile is null for a bare file name, in which case no directory is created.
            output.parentFile?.mkdirs()
            output.writeText(svg.toString())
        } catch (e: Exception) {
            // Do not leave a partial/corrupt SVG on disk.
            output.delete()
            // The original exception is kept as the cause; only the message is rebuilt.
            throw IllegalArgumentException(diagnose(e), e)
        }
    }

    /**
     * Builds a diagnostic message for a failed BPMN→SVG conversion.
     *
     * <p>Walks the cause chain (bounded to {@link #MAX_CAUSE_DEPTH}) to capture each
     * level's non-empty message. Distinct messages are joined; when none exist, the
     * exception's simple class name is used.
     *
     * @param e the exception thrown during conversion
     * @return the diagnostic message
     */
    private fun diagnose(e: Exception): String {
        // The walk includes e itself and stops after five throwables; for example, "Conversion
        // failed" caused by "Unexpected EOF" gives "Conversion failed — Unexpected EOF", with
        // repeated messages kept once.
        val messages = generateSequence<Throwable>(e) { it.cause }
            .take(MAX_CAUSE_DEPTH)
            .mapNotNull { it.message?.trim()?.takeIf { m -> m.isNotEmpty() } }
            .distinct()
        // If no level has a non-blank message, the simple class name is used, such as
        // "NullPointerException".
        return messages.joinToString(" — ").ifBlank { e.javaClass.simpleName }
    }

    // ── Shape renderers ───────────────────────────────────────────────────────

    /**
     * Renders a container shape (Participant / Lane / SubProcess) as a labelled rectangle.
     */
    private fun renderContainer(svg: StringBuilder, shape: BpmnShape, dx: Double, dy: Double) {
        // A container without DI bounds is skipped entirely.
        val b = shape.bounds ?: return
        val x = b.x + dx; val y = b.y + dy; val w = b.width; val h = b.height
        val el = shape.bpmnElement

        // Participants get a 2px outline and lanes 1px, both unfilled; anything else, such as a
        // SubProcess, gets a grey fill.
        val (fill, stroke, strokeWidth) = when (el) {
            is Participant -> Triple("none", "#333", "2")
            is Lane        -> Triple("none", "#333", "1")
            else           -> Triple("#f0f0f0", "#333", "1.5")
        }

        svg.appendLine("""<rect x="$x" y="$y" width="$w" height="$h" fill="$fill" stroke="$stroke" stroke-width="$strokeWidth"/>""")

        // SubProcess is a FlowElement, so its name comes from that branch.
        val label = when (el) {
            is Participant -> el.name
            is Lane        -> el.name
            is FlowElement -> el.name
            else           -> null
        }
        if (label != null) {
            // The label is placed 10px right and 18px down from the container's top-left corner.
            svg.appendLine("""<text x="${x + 10}" y="${y + 18}" font-family="Arial,sans-serif" font-size="11" fill="#333">${escapeXml(label)}</text>""")
        }
    }

    /**
     * Renders the model metadata as a light yellow info box in the top-left corner.
     *
     * <p>Long text values (e.g. descriptions) are word-wrapped at [valW] pixels so they
     * do not overflow the box boundaries.
     */
    private fun renderMetadataBox(svg: StringBuilder, meta: SvgModelMetadata) {
        // Collect (label, rawValue) pairs; values are XML-escaped then word-wrapped.
        val rows = listOfNotNull(
            meta.title?.let        { "Title"   to it },
            meta.version?.let      { "Version" to it },
            meta.author?.let       { "Author"  to it },
            meta.created?.let      { "Created" to it },
            meta.modified?.let     { "Modified" to it },
            meta.description?.let  { "Desc"    to it }
        )
        // Guards against metadata whose fields are all null, since render calls this whenever the
        // merged metadata is non-null.
        if (rows.isEmpty()) return

        // The box is placed at fixed canvas coordinates and not shifted by dx/dy; it fits inside
        // the band that render reserves above the content.
        val x = 10.0; val y = 10.0; val pad = 6.0
        val colW = 65.0; val valW = 220.0; val lineH = 14.0

        // Pre-compute wrapped lines so box height is correct.
        val wrapped: List<Pair<String, List<String>>> = rows.map { (label, value) ->
            label to wrapText(escapeXml(value), valW)
        }
        // For example, rows wrapping to 1, 1 and 3 lines give 5 lines, so boxH = 6+70+6 = 82, and
        // boxW is always 6+65+220+6 = 297.
        val totalLines = wrapped.sumOf { it.second.size }
        val boxW = pad + colW + valW + pad
        val boxH = pad + totalLines * lineH + pad

        svg.appendLine("""<rect x="$x" y="$y" width="$boxW" height="$boxH" fill="#fffff0" stroke="#aaa" stroke-width="1" rx="3"/>""")

        // For example, 10 + 6 + 14 - 2 puts the first baseline at y=28.
        var ty = y + pad + lineH - 2  // baseline of the first line
        for ((label, lines) in wrapped) {
            // Label printed only on the first line
            svg.appendLine("""<text x="${x + pad}" y="$ty" font-family="Arial,sans-serif" font-size="10" font-weight="bold" fill="#555">${escapeXml(label)}</text>""")
            for (line in lines) {
                // The lines were escaped before wrapping, so they are written as they are; only
                // the label is escaped at output.
                svg.appendLine("""<text x="${x + pad + colW}" y="$ty" font-family="Arial,sans-serif" font-size="10" fill="#333">$line</text>""")
                // The baseline advances once per wrapped line, so the next row starts below this
                // row's last line.
                ty += lineH
            }
        }
    }

    /**
     * Draws one non-container shape through the registry, wrapped in a link when a base IRI is
     * given and the element has an id.
     */
    private fun renderShape(svg: StringBuilder, shape: BpmnShape, dx: Double, dy: Double, elementBaseIri: String?) {
        val b = shape.bounds ?: return
        val x = b.x + dx
        val y = b.y + dy
        val w = b.width
        val h = b.height
        val el = shape.bpmnElement
        val href = if (elementBaseIri != null && el != null) {
            // URLEncoder applies form encoding, so for example an id "Task 1" becomes "Task+1" in
            // the link.
            val bpmnId = el.getAttributeValue("id")
            if (bpmnId != null) "$elementBaseIri${URLEncoder.encode(bpmnId, "UTF-8")}" else null
        } else null

        if (href != null) svg.appendLine("""<a href="$href" target="_blank">""")
        registry.resolve(el).render(svg, x, y, w, h, el)
        if (href != null) svg.appendLine("</a>")
    }

    // ── Edge (SequenceFlow / Association) ────────────────────────────────────

    /**
     * Draws the BPMN DI edge waypoints as an SVG {@code <path>} polyline with an
     * arrowhead marker. Only draws edges that have at least two waypoints.
     */
    private fun renderEdge(svg: StringBuilder, edge: BpmnEdge, dx: Double, dy: Double) {
        // Materialise the waypoints into a list before indexing.
        val wps = edge.waypoints.toList()
        // With fewer than two waypoints, neither the path nor its label is drawn.
        if (wps.size < 2) return

        val d = buildString {
            // For example, waypoints (0,0), (100,0), (100,50) with dx=dy=20 give "M 20.0 20.0 L
            // 120.0 20.0 L 120.0 70.0".
            append("M ${wps[0].x + dx} ${wps[0].y + dy}")
            for (i in 1 until wps.size) {
                append(" L ${wps[i].x + dx} ${wps[i].y + dy}")
            }
        }

        svg.appendLine("""<path d="$d" fill="none" stroke="#333" stroke-width="1.5" marker-end="url(#arrowhead)"/>""")

        // Label: use the first waypoint and last waypoint to approximate midpoint
        val el = edge.bpmnElement
        if (el is SequenceFlow) {
            val label = el.name
            if (label != null) {
                // Only the first and last waypoints are averaged, so on a bent path the label can
                // sit off the line; the example above puts it at (70, 40), 5px above the averaged
                // point.
                val mx = (wps[0].x + wps.last().x) / 2 + dx
                val my = (wps[0].y + wps.last().y) / 2 + dy - 5
                svg.appendLine("""<text x="$mx" y="$my" font-family="Arial,sans-serif" font-size="10" text-anchor="middle" fill="#333">${escapeXml(label)}</text>""")
            }
        }
    }

    /**
     * Holds the constant that bounds the cause-chain walk in diagnose.
     */
    private companion object {
        /** Upper bound on the cause-chain length walked by [diagnose]. */
        const val MAX_CAUSE_DEPTH = 5
    }
}
