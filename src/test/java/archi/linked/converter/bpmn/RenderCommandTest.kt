/*
 * Renders a small BPMN file with DI through the render subcommand and checks the SVG.
 */
package archi.linked.converter.bpmn

import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir
import picocli.CommandLine

class RenderCommandTest {

    @TempDir
    lateinit var dir: File

    @Test
    fun `renders the task name and its rect at the DI position`() {
        val input = File(dir, "order.bpmn").apply { writeText(sampleBpmn()) }
        val output = File(dir, "order.svg")

        val exit = CommandLine(RenderCommand()).execute(input.path, "-o", output.path)

        assertEquals(0, exit)
        val svg = output.readText()
        // The start event sits at (20,20), so the 20px padding leaves DI coordinates unshifted.
        assertTrue(Regex("""<rect x="100\.0" y="80\.0" width="120\.0" height="60\.0"[^>]*fill="#ddeeff"""").containsMatchIn(svg), svg)
        assertTrue(svg.contains(">Check order<"), svg)
    }

    @Test
    fun `draws the compensation marker as two left-pointing triangles side by side`() {
        val input = File(dir, "comp.bpmn").apply {
            writeText(sampleBpmn().replace("""<startEvent id="start"/>""",
                """<endEvent id="start"><compensateEventDefinition id="c1"/></endEvent>"""))
        }
        val output = File(dir, "comp.svg")

        assertEquals(0, CommandLine(RenderCommand()).execute(input.path, "-o", output.path))
        // Each triangle is tip, upper base corner, lower base corner; the end event is centred at (38,38).
        val triangles = Regex("""<polygon points="([^"]+)" fill="#555"""").findAll(output.readText())
            .map { m -> m.groupValues[1].split(" ").map { it.substringBefore(',').toDouble() } }.toList()
        assertEquals(2, triangles.size)
        val (first, second) = triangles
        assertTrue(first[0] < first[1] && second[0] < second[1], triangles.toString())
        assertEquals(first[1], second[0], 1e-9)
        assertEquals(38.0, (first[0] + second[1]) / 2, 1e-9)
    }
}

/** One start event and one task, each with a DI shape; shared with ShapeConfigLoaderTest. */
internal fun sampleBpmn() = """<?xml version="1.0" encoding="UTF-8"?>
<definitions xmlns="http://www.omg.org/spec/BPMN/20100524/MODEL"
             xmlns:bpmndi="http://www.omg.org/spec/BPMN/20100524/DI"
             xmlns:dc="http://www.omg.org/spec/DD/20100524/DC"
             id="defs" targetNamespace="http://example.org/bpmn">
  <process id="p1">
    <startEvent id="start"/>
    <task id="check" name="Check order"/>
    <sequenceFlow id="f1" sourceRef="start" targetRef="check"/>
  </process>
  <bpmndi:BPMNDiagram id="d1">
    <bpmndi:BPMNPlane id="pl1" bpmnElement="p1">
      <bpmndi:BPMNShape id="start_di" bpmnElement="start"><dc:Bounds x="20" y="20" width="36" height="36"/></bpmndi:BPMNShape>
      <bpmndi:BPMNShape id="check_di" bpmnElement="check"><dc:Bounds x="100" y="80" width="120" height="60"/></bpmndi:BPMNShape>
    </bpmndi:BPMNPlane>
  </bpmndi:BPMNDiagram>
</definitions>
"""
