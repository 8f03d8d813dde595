/*
 * Reads a YAML shape configuration and layers a styled ShapeRenderer for each recognised entry on
 * top of the default registry. load parses the file and looks up each key under "shapes" in
 * TYPE_MAP. It passes the style values to styledRenderer, which draws a circle, diamond or rounded
 * rectangle depending on the configured model class. Each registration returns a new registry, so
 * load carries the latest one in a local variable.
 */
package archi.linked.converter.bpmn.svg

import java.io.File
import java.io.FileInputStream
import org.camunda.bpm.model.bpmn.instance.BaseElement
import org.camunda.bpm.model.bpmn.instance.BusinessRuleTask
import org.camunda.bpm.model.bpmn.instance.CallActivity
import org.camunda.bpm.model.bpmn.instance.CatchEvent
import org.camunda.bpm.model.bpmn.instance.ComplexGateway
import org.camunda.bpm.model.bpmn.instance.EndEvent
import org.camunda.bpm.model.bpmn.instance.Event
import org.camunda.bpm.model.bpmn.instance.EventBasedGateway
import org.camunda.bpm.model.bpmn.instance.EventDefinition
import org.camunda.bpm.model.bpmn.instance.ExclusiveGateway
import org.camunda.bpm.model.bpmn.instance.FlowElement
import org.camunda.bpm.model.bpmn.instance.Gateway
import org.camunda.bpm.model.bpmn.instance.InclusiveGateway
import org.camunda.bpm.model.bpmn.instance.IntermediateCatchEvent
import org.camunda.bpm.model.bpmn.instance.IntermediateThrowEvent
import org.camunda.bpm.model.bpmn.instance.ManualTask
import org.camunda.bpm.model.bpmn.instance.ParallelGateway
import org.camunda.bpm.model.bpmn.instance.ReceiveTask
import org.camunda.bpm.model.bpmn.instance.ScriptTask
import org.camunda.bpm.model.bpmn.instance.SendTask
import org.camunda.bpm.model.bpmn.instance.ServiceTask
import org.camunda.bpm.model.bpmn.instance.StartEvent
import org.camunda.bpm.model.bpmn.instance.SubProcess
import org.camunda.bpm.model.bpmn.instance.Task
import org.camunda.bpm.model.bpmn.instance.ThrowEvent
import org.camunda.bpm.model.bpmn.instance.UserTask
import org.yaml.snakeyaml.Yaml

object ShapeConfigLoader {

    /**
     * Load a shape configuration file (YAML) and register custom renderers.
     *
     * Format:
     * shapes:
     *   BusinessRuleTask:
     *     fill: "#ffe0e0"
     *     stroke: "#cc0000"
     *   UserTask:
     *     fill: "#f5e6ff"
     *     stroke: "#9933cc"
     */
    fun load(file: File): ShapeRendererRegistry {
        // A missing file fails at once with IllegalArgumentException instead of falling back to
        // defaults.
        require(file.exists()) { "Shape config file not found: ${file.absolutePath}" }

        // use closes the stream even if parsing throws; an empty document parses to null and ends
        // up in the default registry below.
        val config = FileInputStream(file).use { Yaml().load<Any?>(it) }

        // A top level that is not a map, or a "shapes" value that is absent or not a map, yields
        // the plain default registry with nothing overridden.
        val shapes = (config as? Map<*, *>)?.get("shapes") as? Map<*, *>
            ?: return defaultShapeRendererRegistry()

        var registry = defaultShapeRendererRegistry()

        // An entry is skipped silently when its key is null, is not an exact case-sensitive
        // TYPE_MAP name, or its value is not a map; a configured class replaces any default
        // renderer for that class.
        for ((key, props) in shapes) {
            val typeName = key?.toString() ?: continue
            val klass = TYPE_MAP[typeName] ?: continue
            val style = props as? Map<*, *> ?: continue

            val fill = style["fill"]?.toString()
            val stroke = style["stroke"]?.toString()
            // A value that does not parse as a number, such as "thick", becomes null and the
            // built-in width is used; "2" gives 2.0.
            val strokeWidth = style["strokeWidth"]?.toString()?.toDoubleOrNull()
            val iconSvg = style["icon"]?.toString()?.trim()?.takeIf { it.isNotBlank() }

            val renderer = styledRenderer(fill, stroke, strokeWidth, iconSvg, klass)
            registry = registry.register(klass.kotlin, renderer)
        }

        return registry
    }

    private fun styledRenderer(
        fill: String?,
        stroke: String?,
        strokeWidth: Double?,
        iconSvg: String?,
        klass: Class<out BaseElement>
    ): ShapeRenderer = ShapeRenderer { svg, x, y, w, h, elem ->
        val f = fill ?: "#ddeeff"
        val s = stroke ?: "#333"
        val sw = strokeWidth ?: 1.5

        // The shape follows the configured class, not the runtime element, so a renderer
        // registered for an event draws a circle whatever elem it is handed.
        when {
            Event::class.java.isAssignableFrom(klass) -> {
                val cx = x + w / 2
                val cy = y + h / 2
                // The radius comes from the width only; for x=100, y=50 and w=h=36, the circle is
                // centred at (118, 68) with r=18.
                val r = w / 2
                // End events get a stroke width of at least 3: a configured 1.5 becomes 3.0, while
                // 4 stays 4.
                val sw2 = if (EndEvent::class.java.isAssignableFrom(klass)) {
                    if (sw < 3) 3.0 else sw
                } else sw
                svg.appendLine("""<circle cx="$cx" cy="$cy" r="$r" fill="$f" stroke="$s" stroke-width="$sw2"/>""")
                if (IntermediateCatchEvent::class.java.isAssignableFrom(klass) ||
                    IntermediateThrowEvent::class.java.isAssignableFrom(klass)) {
                    // Intermediate events add a second ring 3 units inside, r=15 in the example
                    // above, drawn with the unclamped stroke width.
                    svg.appendLine("""<circle cx="$cx" cy="$cy" r="${r - 3}" fill="none" stroke="$s" stroke-width="$sw"/>""")
                }
                // Only the first event definition is used; a null elem, or one that is neither a
                // catch nor a throw event, gives null.
                val defNode: EventDefinition? = when {
                    elem is CatchEvent -> elem.eventDefinitions.firstOrNull()
                    elem is ThrowEvent -> elem.eventDefinitions.firstOrNull()
                    else -> null
                }
                renderEventMarker(svg, cx, cy, r, defNode, EndEvent::class.java.isAssignableFrom(klass))
                renderExternalLabel(svg, (elem as? FlowElement)?.name, cx, y + h)
            }
            Gateway::class.java.isAssignableFrom(klass) -> {
                val cx = x + w / 2
                val cy = y + h / 2
                // The diamond vertices run top, right, bottom, left; with x=y=0 and w=h=50 the
                // points are 25.0,0.0 50.0,25.0 25.0,50.0 0.0,25.0.
                svg.appendLine("""<polygon points="$cx,$y ${x+w},$cy $cx,${y+h} $x,$cy" fill="$f" stroke="$s" stroke-width="$sw"/>""")
                renderExternalLabel(svg, (elem as? FlowElement)?.name, cx, y + h)
            }
            else -> {
                svg.appendLine("""<rect x="$x" y="$y" width="$w" height="$h" rx="3" fill="$f" stroke="$s" stroke-width="$sw"/>""")
                if (iconSvg != null) {
                    // Place the icon markup in the top-left corner of the shape.
                    svg.appendLine("""<g transform="translate(${x + 4},${y + 4})">""")
                    // The icon text is written verbatim, so its coordinates are relative to a
                    // point 4 units in from the shape's corner.
                    svg.appendLine(iconSvg)
                    svg.appendLine("</g>")
                }
                renderInlineLabel(svg, (elem as? FlowElement)?.name, x, y, w, h)
            }
        }
    }

    /**
     * Maps YAML keys to BPMN model interfaces; only these 19 names are honoured, and the registry
     * is keyed by the matching KClass.
     */
    private val TYPE_MAP: Map<String, Class<out BaseElement>> = mapOf(
        "StartEvent" to StartEvent::class.java,
        "EndEvent" to EndEvent::class.java,
        "IntermediateCatchEvent" to IntermediateCatchEvent::class.java,
        "IntermediateThrowEvent" to IntermediateThrowEvent::class.java,
        "Task" to Task::class.java,
        "UserTask" to UserTask::class.java,
        "ServiceTask" to ServiceTask::class.java,
        "ManualTask" to ManualTask::class.java,
        "ScriptTask" to ScriptTask::class.java,
        "SendTask" to SendTask::class.java,
        "ReceiveTask" to ReceiveTask::class.java,
        "BusinessRuleTask" to BusinessRuleTask::class.java,
        "CallActivity" to CallActivity::class.java,
        "SubProcess" to SubProcess::class.java,
        "ExclusiveGateway" to ExclusiveGateway::class.java,
        "ParallelGateway" to ParallelGateway::class.java,
        "InclusiveGateway" to InclusiveGateway::class.java,
        "ComplexGateway" to ComplexGateway::class.java,
        "EventBasedGateway" to EventBasedGateway::class.java
    )
}
