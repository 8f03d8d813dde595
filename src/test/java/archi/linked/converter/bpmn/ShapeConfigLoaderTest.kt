/*
 * Checks that a --shape-config YAML overriding the task fill reaches the rendered SVG.
 */
package archi.linked.converter.bpmn

import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir
import picocli.CommandLine

/**
 * Runs the render command with a shape config file and checks the SVG it writes.
 */
class ShapeConfigLoaderTest {

    /**
     * JUnit creates a fresh temporary directory for each test and injects it before the test runs.
     */
    @TempDir
    lateinit var dir: File

    @Test
    fun `a shape config fill replaces the default task fill`() {
        val input = File(dir, "order.bpmn").apply { writeText(sampleBpmn()) }
        // The colour value is quoted because an unquoted # would start a YAML comment and leave
        // the Task fill empty.
        val config = File(dir, "shapes.yaml").apply { writeText("shapes:\n  Task:\n    fill: \"#ffe0e0\"\n") }
        val output = File(dir, "order.svg")

        val exit = CommandLine(RenderCommand()).execute(input.path, "-o", output.path, "--shape-config", config.path)

        assertEquals(0, exit)
        val svg = output.readText()
        assertTrue(Regex("""<rect x="100\.0" y="80\.0"[^>]*fill="#ffe0e0"""").containsMatchIn(svg), svg)
        // #ddeeff is the fill RenderCommandTest expects without a config, so its absence shows the
        // override replaced the default.
        assertFalse(svg.contains("#ddeeff"), svg)
    }
}
