/*
 * Runs the convert command end to end through RootCommand and checks that a full TriG output and a
 * no-geometry Turtle output differ only in their geometry. A second test checks that the converter
 * releases the input file after an XML parse failure.
 */
package archi.linked.converter.bpmn

import java.io.File
import java.nio.file.Files
import javax.xml.stream.XMLStreamException
import org.eclipse.rdf4j.rio.RDFFormat
import org.eclipse.rdf4j.rio.Rio
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import picocli.CommandLine

class ConvertCommandTest {

    @Test
    fun `converts a process to TriG and a no-geometry Turtle copy`() {
        val dir = Files.createTempDirectory("convert").toFile()
        val input = File(dir, "order.bpmn").apply { writeText(sampleBpmn()) }
        // The second output gives a format and a profile after its path, separated by colons.
        val code = CommandLine(RootCommand()).execute(
            "convert", input.path, "--base-iri", "https://example.org/la/", "--model-id", "order",
            "-o", File(dir, "order.trig").path, "-o", File(dir, "order.ttl").path + ":TURTLE:no-geometry",
        )
        assertEquals(0, code)
        val full = Rio.parse(File(dir, "order.trig").inputStream(), RDFFormat.TRIG)
        val plain = Rio.parse(File(dir, "order.ttl").inputStream(), RDFFormat.TURTLE)
        // single fails unless exactly one subject in the TriG output has the task IRI expected
        // from the base IRI and model id given above.
        val task = full.subjects().single { it.stringValue() == "https://example.org/la/bpmn/order/element/check" }
        assertTrue(full.contains(task, null, null) && plain.contains(task, null, null))
        // predicates() is a set, so this counts distinct predicate IRIs with that local name, not
        // statements.
        val boundsX = { m: org.eclipse.rdf4j.model.Model -> m.predicates().count { it.localName == "bounds-x" } }
        assertTrue(boundsX(full) > 0)
        assertEquals(0, boundsX(plain))
    }

    @Test
    fun `leaves no handle open on a file that fails to parse`() {
        val input = Files.createTempDirectory("convert").resolve("broken.bpmn")
        // Misspelling the closing tag makes the document malformed, so parsing throws
        // XMLStreamException.
        Files.writeString(input, sampleBpmn().replace("</process>", "</proces>"))
        val converter = BpmnXmlToRdfConverter(metaModel = MetaModel.loadDefault())
        assertThrows(XMLStreamException::class.java) { converter.convert(input, "https://example.org/la/", true, false) }
        // This lists the process's open file descriptors through /proc/self/fd, which needs Linux,
        // and skips entries whose link cannot be read.
        val open = File("/proc/self/fd").listFiles()!!.mapNotNull { runCatching { Files.readSymbolicLink(it.toPath()) }.getOrNull() }
        assertTrue(input.toRealPath() !in open)
    }
}
