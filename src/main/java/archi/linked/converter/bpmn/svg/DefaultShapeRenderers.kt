/*
 * Builds SVG markup for BPMN diagram shapes. The registry factory maps Camunda model element
 * classes to lambdas. Each lambda appends SVG elements for one shape's bounding box (x, y, w, h)
 * to a shared StringBuilder, and a fallback draws a plain task box. The lambdas call the top-level
 * helpers for diamonds, task boxes, event markers and labels. Those helpers use escapeXml and
 * wrapText to escape element names and break them into lines before they become text nodes. The
 * drawing helpers only append, so the order of calls is the paint order: later output is drawn
 * over earlier output.
 */
package archi.linked.converter.bpmn.svg

import kotlin.math.cos
import kotlin.math.sin
import org.camunda.bpm.model.bpmn.instance.BusinessRuleTask
import org.camunda.bpm.model.bpmn.instance.CallActivity
import org.camunda.bpm.model.bpmn.instance.CatchEvent
import org.camunda.bpm.model.bpmn.instance.CompensateEventDefinition
import org.camunda.bpm.model.bpmn.instance.ComplexGateway
import org.camunda.bpm.model.bpmn.instance.EndEvent
import org.camunda.bpm.model.bpmn.instance.ErrorEventDefinition
import org.camunda.bpm.model.bpmn.instance.EscalationEventDefinition
import org.camunda.bpm.model.bpmn.instance.EventBasedGateway
import org.camunda.bpm.model.bpmn.instance.EventDefinition
import org.camunda.bpm.model.bpmn.instance.ExclusiveGateway
import org.camunda.bpm.model.bpmn.instance.FlowElement
import org.camunda.bpm.model.bpmn.instance.InclusiveGateway
import org.camunda.bpm.model.bpmn.instance.IntermediateCatchEvent
import org.camunda.bpm.model.bpmn.instance.IntermediateThrowEvent
import org.camunda.bpm.model.bpmn.instance.ManualTask
import org.camunda.bpm.model.bpmn.instance.MessageEventDefinition
import org.camunda.bpm.model.bpmn.instance.ParallelGateway
import org.camunda.bpm.model.bpmn.instance.ReceiveTask
import org.camunda.bpm.model.bpmn.instance.ScriptTask
import org.camunda.bpm.model.bpmn.instance.SendTask
import org.camunda.bpm.model.bpmn.instance.ServiceTask
import org.camunda.bpm.model.bpmn.instance.SignalEventDefinition
import org.camunda.bpm.model.bpmn.instance.StartEvent
import org.camunda.bpm.model.bpmn.instance.SubProcess
import org.camunda.bpm.model.bpmn.instance.Task
import org.camunda.bpm.model.bpmn.instance.TerminateEventDefinition
import org.camunda.bpm.model.bpmn.instance.ThrowEvent
import org.camunda.bpm.model.bpmn.instance.TimerEventDefinition
import org.camunda.bpm.model.bpmn.instance.UserTask

/**
 * Builds the default [ShapeRendererRegistry] with renderers for the standard BPMN 2.0
 * element types.
 */
fun defaultShapeRendererRegistry(): ShapeRendererRegistry = ShapeRendererRegistry.Builder().apply {

    // ── Events ────────────────────────────────────────────────────────────────

    register(StartEvent::class) { svg, x, y, w, h, elem ->
        val cx = x + w / 2; val cy = y + h / 2; val r = w / 2.0
        // The radius comes from the width alone, so a box that is not square gives a circle
        // centred in the box that does not fill its height; e.g. w=36, h=40 gives r=18 at cy=y+20.
        svg.append("<circle cx=\"$cx\" cy=\"$cy\" r=\"$r\" fill=\"#fff\" stroke=\"#52b415\" stroke-width=\"2\"/>").append('\n')
        // Only the first event definition selects the marker. If the safe cast fails or the list
        // is empty, the result is null, and renderEventMarker then draws nothing.
        renderEventMarker(svg, cx, cy, r, (elem as? StartEvent)?.eventDefinitions?.firstOrNull())
        // The label goes below the shape, starting from the box's bottom edge y + h.
        renderExternalLabel(svg, (elem as? FlowElement)?.name, cx, y + h)
    }

    register(EndEvent::class) { svg, x, y, w, h, elem ->
        val cx = x + w / 2; val cy = y + h / 2; val r = w / 2.0
        svg.append("<circle cx=\"$cx\" cy=\"$cy\" r=\"$r\" fill=\"#fff\" stroke=\"#cc0000\" stroke-width=\"4\"/>").append('\n')
        // filled = true makes end-event markers solid, while start-event markers stay outlined.
        renderEventMarker(svg, cx, cy, r, (elem as? EndEvent)?.eventDefinitions?.firstOrNull(), filled = true)
        renderExternalLabel(svg, (elem as? FlowElement)?.name, cx, y + h)
    }

    register(IntermediateCatchEvent::class) { svg, x, y, w, h, elem ->
        val cx = x + w / 2; val cy = y + h / 2; val r = w / 2.0
        svg.append("<circle cx=\"$cx\" cy=\"$cy\" r=\"$r\" fill=\"#fff\" stroke=\"#555\" stroke-width=\"1.5\"/>").append('\n')
        // The inner ring sits 3 units inside the outer one to form the double border. The marker
        // is sized from this inner radius, so r=18 gives an inner ring of 15 and a marker
        // half-size of 15 × 0.55 = 8.25.
        svg.append("<circle cx=\"$cx\" cy=\"$cy\" r=\"${r - 3}\" fill=\"none\" stroke=\"#555\" stroke-width=\"1.5\"/>").append('\n')
        renderEventMarker(svg, cx, cy, r - 3, (elem as? CatchEvent)?.eventDefinitions?.firstOrNull())
        renderExternalLabel(svg, (elem as? FlowElement)?.name, cx, y + h)
    }

    register(IntermediateThrowEvent::class) { svg, x, y, w, h, elem ->
        val cx = x + w / 2; val cy = y + h / 2; val r = w / 2.0
        svg.append("<circle cx=\"$cx\" cy=\"$cy\" r=\"$r\" fill=\"#fff\" stroke=\"#555\" stroke-width=\"1.5\"/>").append('\n')
        svg.append("<circle cx=\"$cx\" cy=\"$cy\" r=\"${r - 3}\" fill=\"none\" stroke=\"#555\" stroke-width=\"1.5\"/>").append('\n')
        // Same rings and colours as the catch event; the filled markers are the only drawing
        // difference between the two.
        renderEventMarker(svg, cx, cy, r - 3, (elem as? ThrowEvent)?.eventDefinitions?.firstOrNull(), filled = true)
        renderExternalLabel(svg, (elem as? FlowElement)?.name, cx, y + h)
    }

    // ── Gateways ──────────────────────────────────────────────────────────────

    register(ExclusiveGateway::class) { svg, x, y, w, h, elem ->
        renderDiamond(svg, x, y, w, h, "#ffffcc")
        // s is the half-length of each stroke along each axis; for w=50, s=11, so each diagonal
        // runs corner to corner over a 22×22 square, about 31 units long.
        val cx = x + w / 2; val cy = y + h / 2; val s = w * 0.22
        svg.append("<line x1=\"${cx - s}\" y1=\"${cy - s}\" x2=\"${cx + s}\" y2=\"${cy + s}\" stroke=\"#333\" stroke-width=\"3\"/>").append('\n')
        svg.append("<line x1=\"${cx + s}\" y1=\"${cy - s}\" x2=\"${cx - s}\" y2=\"${cy + s}\" stroke=\"#333\" stroke-width=\"3\"/>").append('\n')
        renderExternalLabel(svg, (elem as? FlowElement)?.name, cx, y + h)
    }

    register(ParallelGateway::class) { svg, x, y, w, h, elem ->
        renderDiamond(svg, x, y, w, h, "#ffffcc")
        val cx = x + w / 2; val cy = y + h / 2; val s = w * 0.22
        // A vertical and then a horizontal stroke, each 2s long through the centre, form the plus
        // sign.
        svg.append("<line x1=\"$cx\" y1=\"${cy - s}\" x2=\"$cx\" y2=\"${cy + s}\" stroke=\"#333\" stroke-width=\"3\"/>").append('\n')
        svg.append("<line x1=\"${cx - s}\" y1=\"$cy\" x2=\"${cx + s}\" y2=\"$cy\" stroke=\"#333\" stroke-width=\"3\"/>").append('\n')
        renderExternalLabel(svg, (elem as? FlowElement)?.name, cx, y + h)
    }

    register(InclusiveGateway::class) { svg, x, y, w, h, elem ->
        renderDiamond(svg, x, y, w, h, "#ffffcc")
        // The ring radius is 18% of the width, e.g. 9 for w=50.
        val cx = x + w / 2; val cy = y + h / 2; val r = w * 0.18
        svg.append("<circle cx=\"$cx\" cy=\"$cy\" r=\"$r\" fill=\"none\" stroke=\"#333\" stroke-width=\"2.5\"/>").append('\n')
        renderExternalLabel(svg, (elem as? FlowElement)?.name, cx, y + h)
    }

    register(ComplexGateway::class) { svg, x, y, w, h, elem ->
        renderDiamond(svg, x, y, w, h, "#ffffcc")
        val cx = x + w / 2; val cy = y + h / 2; val s = w * 0.22
        // Three lines through the centre at 0°, 60° and 120° give six evenly spaced spokes. Each
        // runs from centre minus (dx, dy) to centre plus (dx, dy); e.g. s=11 at 60° gives dx=5.5,
        // dy≈9.53.
        listOf(0.0, 60.0, 120.0).forEach { angle ->
            val rad = Math.toRadians(angle)
            val dx = s * cos(rad); val dy = s * sin(rad)
            svg.append("<line x1=\"${cx - dx}\" y1=\"${cy - dy}\" x2=\"${cx + dx}\" y2=\"${cy + dy}\" stroke=\"#333\" stroke-width=\"2.5\"/>").append('\n')
        }
        renderExternalLabel(svg, (elem as? FlowElement)?.name, cx, y + h)
    }

    register(EventBasedGateway::class) { svg, x, y, w, h, elem ->
        renderDiamond(svg, x, y, w, h, "#ffffcc")
        val cx = x + w / 2; val cy = y + h / 2; val r = w * 0.18
        svg.append("<circle cx=\"$cx\" cy=\"$cy\" r=\"$r\" fill=\"none\" stroke=\"#333\" stroke-width=\"1.5\"/>").append('\n')
        // The inner circle at 55% of the outer radius makes the double ring; with w=50 the radii
        // are 9 and 4.95.
        svg.append("<circle cx=\"$cx\" cy=\"$cy\" r=\"${r * 0.55}\" fill=\"none\" stroke=\"#333\" stroke-width=\"1.5\"/>").append('\n')
        renderExternalLabel(svg, (elem as? FlowElement)?.name, cx, y + h)
    }

    // ── Tasks ─────────────────────────────────────────────────────────────────

    register(UserTask::class) { svg, x, y, w, h, elem ->
        renderTaskBox(svg, x, y, w, h, (elem as? FlowElement)?.name,
            iconSvg = """<circle cx="8" cy="5" r="3.5" fill="none" stroke="#555" stroke-width="1.2"/>""" +
                      """<path d="M1 15 Q8 9 15 15" fill="none" stroke="#555" stroke-width="1.2"/>""")
    }

    // The dashed second ring is stroked in the task box's fill colour over the thick dark ring,
    // cutting gaps into it. If the box fill in renderTaskBox changes, this colour must change with
    // it.
    register(ServiceTask::class) { svg, x, y, w, h, elem ->
        renderTaskBox(svg, x, y, w, h, (elem as? FlowElement)?.name,
            iconSvg = """<circle cx="8" cy="8" r="6" fill="none" stroke="#555" stroke-width="3.5"/>""" +
                      """<circle cx="8" cy="8" r="6" fill="none" stroke="#ddeeff" stroke-width="2" stroke-dasharray="3.5 2.5"/>""" +
                      """<circle cx="8" cy="8" r="2.5" fill="#ddeeff" stroke="#555" stroke-width="1.2"/>""")
    }

    // Icon coordinates are local to the group renderTaskBox translates, so (0,0) here lands at
    // (x+4, y+4) on the page.
    register(ManualTask::class) { svg, x, y, w, h, elem ->
        renderTaskBox(svg, x, y, w, h, (elem as? FlowElement)?.name,
            iconSvg = """<path d="M4 14 L4 6 L6 6 L6 4 L8 4 L8 6 L10 5 L10 7 L12 6 L12 9 L13 9 L13 12 L11 14 Z" fill="none" stroke="#555" stroke-width="1.2"/>""")
    }

    register(ScriptTask::class) { svg, x, y, w, h, elem ->
        renderTaskBox(svg, x, y, w, h, (elem as? FlowElement)?.name,
            iconSvg = """<rect x="3" y="2" width="10" height="12" rx="1" fill="none" stroke="#555" stroke-width="1.2"/>""" +
                      """<line x1="5" y1="5.5" x2="11" y2="5.5" stroke="#555" stroke-width="1"/>""" +
                      """<line x1="5" y1="8" x2="11" y2="8" stroke="#555" stroke-width="1"/>""" +
                      """<line x1="5" y1="10.5" x2="9" y2="10.5" stroke="#555" stroke-width="1"/>""")
    }

    // The send icon is a filled rectangle, while the receive icon below is outlined and adds a
    // flap polyline.
    register(SendTask::class) { svg, x, y, w, h, elem ->
        renderTaskBox(svg, x, y, w, h, (elem as? FlowElement)?.name,
            iconSvg = """<rect x="2" y="4" width="12" height="8" fill="#555" stroke="#555" stroke-width="1"/>""")
    }

    register(ReceiveTask::class) { svg, x, y, w, h, elem ->
        renderTaskBox(svg, x, y, w, h, (elem as? FlowElement)?.name,
            iconSvg = """<rect x="2" y="4" width="12" height="8" fill="none" stroke="#555" stroke-width="1.2"/>""" +
                      """<polyline points="2,4 8,10 14,4" fill="none" stroke="#555" stroke-width="1.2"/>""")
    }

    register(BusinessRuleTask::class) { svg, x, y, w, h, elem ->
        renderTaskBox(svg, x, y, w, h, (elem as? FlowElement)?.name,
            iconSvg = """<rect x="2" y="3" width="12" height="10" fill="none" stroke="#555" stroke-width="1.2"/>""" +
                      """<line x1="2" y1="7" x2="14" y2="7" stroke="#555" stroke-width="1"/>""" +
                      """<line x1="7" y1="3" x2="7" y2="13" stroke="#555" stroke-width="1"/>""")
    }

    register(CallActivity::class) { svg, x, y, w, h, elem ->
        // Thick-bordered task box, no inner icon
        renderTaskBox(svg, x, y, w, h, (elem as? FlowElement)?.name, strokeWidth = 4.0)
    }

    // This entry covers Task itself; each subtype above has its own registration with its own
    // icon.
    register(Task::class) { svg, x, y, w, h, elem ->
        renderTaskBox(svg, x, y, w, h, (elem as? FlowElement)?.name)
    }

    // ── SubProcess ────────────────────────────────────────────────────────────

    register(SubProcess::class) { svg, x, y, w, h, elem ->
        // Collapsed sub-process: rounded box with [+] marker
        svg.append("<rect x=\"$x\" y=\"$y\" width=\"$w\" height=\"$h\" rx=\"3\" fill=\"#f0f0f0\" stroke=\"#333\" stroke-width=\"1.5\"/>").append('\n')
        // by is the centre of the [+] marker, 10 units above the bottom edge. The 14×14 square
        // spans by±7, so it ends 3 units above the bottom.
        val cx = x + w / 2; val by = y + h - 10.0
        svg.append("<rect x=\"${cx - 7}\" y=\"${by - 7}\" width=\"14\" height=\"14\" fill=\"#fff\" stroke=\"#333\" stroke-width=\"1\"/>").append('\n')
        svg.append("<line x1=\"$cx\" y1=\"${by - 4}\" x2=\"$cx\" y2=\"${by + 4}\" stroke=\"#333\" stroke-width=\"1.5\"/>").append('\n')
        svg.append("<line x1=\"${cx - 4}\" y1=\"$by\" x2=\"${cx + 4}\" y2=\"$by\" stroke=\"#333\" stroke-width=\"1.5\"/>").append('\n')
        // Unlike events and gateways, the sub-process name is drawn inside the box, using the same
        // centring as task boxes.
        renderInlineLabel(svg, (elem as? FlowElement)?.name, x, y, w, h)
    }

    // ── Fallback ──────────────────────────────────────────────────────────────

    fallback { svg, x, y, w, h, elem ->
        renderTaskBox(svg, x, y, w, h, (elem as? FlowElement)?.name)
    }
}.build()

// ── Helpers ───────────────────────────────────────────────────────────────────

fun renderDiamond(svg: StringBuilder, x: Double, y: Double, w: Double, h: Double, fill: String) {
    val cx = x + w / 2; val cy = y + h / 2
    // The points go top, right, bottom, left, one at the midpoint of each side of the bounding
    // box, so the diamond touches all four edges.
    svg.append("<polygon points=\"${cx},${y} ${x + w},${cy} ${cx},${y + h} ${x},${cy}\" fill=\"$fill\" stroke=\"#333\" stroke-width=\"1.5\"/>").append('\n')
}

/**
 * Renders a task box with an optional inline icon and optional text label.
 * Text is only drawn when [name] is non-blank.
 */
fun renderTaskBox(
    svg: StringBuilder,
    x: Double, y: Double, w: Double, h: Double,
    name: String?,
    iconSvg: String? = null,
    strokeWidth: Double = 1.5
) {
    // The fill colour here is also used by the service-task icon to cut its gear gaps.
    svg.append("<rect x=\"$x\" y=\"$y\" width=\"$w\" height=\"$h\" rx=\"3\" fill=\"#ddeeff\" stroke=\"#333\" stroke-width=\"$strokeWidth\"/>").append('\n')
    if (iconSvg != null) {
        // The icon group is shifted 4 units inside the top-left corner. iconSvg is appended as
        // given, without the escaping that names get.
        svg.append("<g transform=\"translate(${x + 4},${y + 4})\">").append('\n')
        svg.append(iconSvg).append('\n')
        svg.append("</g>").append('\n')
    }
    // The label is appended last, so it paints over the box and the icon.
    renderInlineLabel(svg, name, x, y, w, h)
}

/** Draws a centered multi-line label inside a shape. No-op when name is blank. */
fun renderInlineLabel(svg: StringBuilder, name: String?, x: Double, y: Double, w: Double, h: Double) {
    if (name.isNullOrBlank()) return
    // The name is escaped before wrapping, so entities count toward the width: an '&' is measured
    // as the 5 characters of "&amp;". Subtracting 14 keeps side padding inside the box.
    val lines = wrapText(escapeXml(name), maxWidth = w - 14)
    val lineH = 12.0
    val totalH = lines.size * lineH
    val availH = h - 22
    // The lines are centred in h − 22, then shifted down by one line height plus 20 because y is a
    // baseline. E.g. y=0, h=80 with 2 lines: totalH=24, availH=58, so ty=29+12+20=49 and the
    // second line is at 61.
    var ty = y + (availH - totalH) / 2 + lineH + 20
    lines.forEach { line ->
        svg.append("<text x=\"${x + w / 2}\" y=\"$ty\" font-family=\"Arial,sans-serif\" font-size=\"11\" text-anchor=\"middle\" fill=\"#333\">$line</text>").append('\n')
        ty += lineH
    }
}

/** Draws a label below a shape. No-op when name is blank. */
fun renderExternalLabel(svg: StringBuilder, name: String?, cx: Double, baseY: Double) {
    if (name.isNullOrBlank()) return
    // The fixed 80-unit width fits 12 characters per line at 6.5 each (12 × 6.5 = 78; 13 × 6.5 =
    // 84.5).
    val lines = wrapText(escapeXml(name), maxWidth = 80.0)
    // The first baseline is 13 below the shape's bottom, and each further line is 12 lower.
    var ty = baseY + 13
    lines.forEach { line ->
        svg.append("<text x=\"$cx\" y=\"$ty\" font-family=\"Arial,sans-serif\" font-size=\"10\" text-anchor=\"middle\" fill=\"#333\">$line</text>").append('\n')
        ty += 12
    }
}

/** Draws the small event type marker inside a circle. */
fun renderEventMarker(
    svg: StringBuilder,
    cx: Double, cy: Double, r: Double,
    def: EventDefinition?,
    filled: Boolean = false
) {
    val fill = if (filled) "#555" else "none"
    // Each marker fits a square of half-size s, 55% of the given radius; r=18 gives s=9.9.
    val s = r * 0.55

    // A null definition, or any type not listed, falls to else and draws nothing. The timer marker
    // ignores fill, and the terminate marker is red-filled whatever filled says.
    when (def) {
        is MessageEventDefinition -> {
            // Envelope icon
            val ex = cx - s; val ey = cy - s * 0.7; val ew = s * 2; val eh = s * 1.4
            svg.append("<rect x=\"$ex\" y=\"$ey\" width=\"$ew\" height=\"$eh\" fill=\"$fill\" stroke=\"#555\" stroke-width=\"1.5\"/>").append('\n')
            // The flap is drawn only on the outlined envelope; on the filled one it would be the
            // same colour as the fill.
            if (!filled) svg.append("<polyline points=\"$ex,$ey $cx,$cy ${ex + ew},$ey\" fill=\"none\" stroke=\"#555\" stroke-width=\"1.5\"/>").append('\n')
        }
        is TimerEventDefinition -> {
            // Clock icon
            svg.append("<circle cx=\"$cx\" cy=\"$cy\" r=\"$s\" fill=\"none\" stroke=\"#555\" stroke-width=\"1.5\"/>").append('\n')
            // The long hand starts 2 units inside the clock ring and ends at the centre; the short
            // hand goes from the centre down-right.
            svg.append("<line x1=\"$cx\" y1=\"${cy - s + 2}\" x2=\"$cx\" y2=\"$cy\" stroke=\"#555\" stroke-width=\"1.5\"/>").append('\n')
            svg.append("<line x1=\"$cx\" y1=\"$cy\" x2=\"${cx + s * 0.5}\" y2=\"${cy + s * 0.4}\" stroke=\"#555\" stroke-width=\"1.5\"/>").append('\n')
        }
        is ErrorEventDefinition -> {
            // Lightning bolt
            svg.append("<polyline points=\"${cx - s * 0.3},${cy - s} ${cx + s * 0.1},$cy ${cx - s * 0.1},$cy ${cx + s * 0.3},${cy + s}\" " +
                       "fill=\"$fill\" stroke=\"#555\" stroke-width=\"1.5\"/>").append('\n')
        }
        is SignalEventDefinition -> {
            // Triangle
            svg.append("<polygon points=\"$cx,${cy - s} ${cx + s},${cy + s} ${cx - s},${cy + s}\" fill=\"$fill\" stroke=\"#555\" stroke-width=\"1.5\"/>").append('\n')
        }
        is TerminateEventDefinition -> {
            // Filled circle
            svg.append("<circle cx=\"$cx\" cy=\"$cy\" r=\"${s * 0.75}\" fill=\"#cc0000\" stroke=\"none\"/>").append('\n')
        }
        is EscalationEventDefinition -> {
            // Upward arrowhead
            svg.append("<polygon points=\"$cx,${cy - s} ${cx + s * 0.5},${cy + s} $cx,${cy + s * 0.2} ${cx - s * 0.5},${cy + s}\" fill=\"$fill\" stroke=\"#555\" stroke-width=\"1.5\"/>").append('\n')
        }
        is CompensateEventDefinition -> {
            // Double arrow ◁◁
            svg.append("<polygon points=\"${cx - s},$cy $cx,${cy - s * 0.7} $cx,${cy + s * 0.7}\" fill=\"$fill\" stroke=\"#555\" stroke-width=\"1.5\"/>").append('\n')
            // The second triangle has the same size as the first, beside it to the right: its tip
            // touches the first one's base.
            svg.append("<polygon points=\"$cx,$cy ${cx + s},${cy - s * 0.7} ${cx + s},${cy + s * 0.7}\" fill=\"$fill\" stroke=\"#555\" stroke-width=\"1.5\"/>").append('\n')
        }
        else -> { /* plain event — no marker */ }
    }
}

/**
 * Wraps text into lines that fit within [maxWidth] pixels (approximate, 6.5 px per char).
 */
fun wrapText(text: String, maxWidth: Double): List<String> {
    // Splitting on single spaces keeps runs of spaces as empty words, which are joined back with
    // spaces, so repeated spaces stay in the lines.
    val words = text.split(" ")
    val lines = mutableListOf<String>()
    var current = ""
    words.forEach { word ->
        val candidate = if (current.isEmpty()) word else "$current $word"
        // Width is estimated at 6.5 units per character. A word wider than maxWidth is still kept
        // whole as its own line, since the else branch sets it as current unchecked. With maxWidth
        // below 6.5, every word gets its own line.
        if (candidate.length * 6.5 <= maxWidth) {
            current = candidate
        } else {
            // E.g. "Approve purchase order" at maxWidth 80: "Approve purchase" is 16 × 6.5 = 104,
            // so "Approve" is pushed; "purchase order" is 91, so "purchase" is pushed; "order" is
            // added after the loop, giving three lines.
            if (current.isNotEmpty()) lines.add(current)
            current = word
        }
    }
    // The last partial line is only flushed here, after the loop, so without this step the final
    // words would be lost.
    if (current.isNotEmpty()) lines.add(current)
    // lines is empty only when no word ever got into current, e.g. for text "". The text itself is
    // then returned as one line, so callers always get at least one entry.
    return lines.ifEmpty { listOf(text) }
}

/** Escapes XML/HTML special characters in text content. */
fun escapeXml(text: String): String = text
    .replace("&", "&amp;")
    .replace("<", "&lt;")
    .replace(">", "&gt;")
    .replace("\"", "&quot;")
    .replace("'", "&#39;")
