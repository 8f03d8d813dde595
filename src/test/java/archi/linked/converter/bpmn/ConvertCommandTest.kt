package archi.linked.converter.bpmn

import java.io.File
import java.nio.file.Files
import org.eclipse.rdf4j.rio.RDFFormat
import org.eclipse.rdf4j.rio.Rio
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import picocli.CommandLine

class ConvertCommandTest {

    @Test
    fun `converts a process to TriG and a no-geometry Turtle copy`() {
        val dir = Files.createTempDirectory("convert").toFile()
        val input = File(dir, "order.bpmn").apply { writeText(sampleBpmn()) }
        val code = CommandLine(RootCommand()).execute(
            "convert", input.path, "--base-iri", "https://example.org/la/", "--model-id", "order",
            "-o", File(dir, "order.trig").path, "-o", File(dir, "order.ttl").path + ":TURTLE:no-geometry",
        )
        assertEquals(0, code)
        val full = Rio.parse(File(dir, "order.trig").inputStream(), RDFFormat.TRIG)
        val plain = Rio.parse(File(dir, "order.ttl").inputStream(), RDFFormat.TURTLE)
        val task = full.subjects().single { it.stringValue() == "https://example.org/la/bpmn/order/element/check" }
        assertTrue(full.contains(task, null, null) && plain.contains(task, null, null))
        val boundsX = { m: org.eclipse.rdf4j.model.Model -> m.predicates().count { it.localName == "bounds-x" } }
        assertTrue(boundsX(full) > 0)
        assertEquals(0, boundsX(plain))
    }
}
