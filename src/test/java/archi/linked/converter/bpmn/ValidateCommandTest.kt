/*
 * Drives ValidateCommand and OntologyCommand through picocli and asserts on their exit codes: 0
 * when data conforms, 1 on a shape violation, 2 when an asset is missing. Every run points
 * --asset-dir at a local stub folder and passes --offline. The Turtle data and the generated
 * ontology files go into one temporary directory that each test instance creates.
 */
package archi.linked.converter.bpmn

import java.io.File
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import picocli.CommandLine

class ValidateCommandTest {

    /**
     * This is resolved against the working directory, so the tests must run from the project root
     * for the stub assets to be found.
     */
    private val assets = File("stubs/assets").absolutePath
    private val dir = Files.createTempDirectory("validate").toFile()

    /**
     * The file name comes from the label's hashCode, so a null label always maps to d0.ttl and
     * repeated data(null) calls overwrite that same file.
     */
    private fun data(name: String?) = File(dir, "d${name.hashCode()}.ttl").apply {
        // With a name, the task gets an English skos:prefLabel; with null, the typed task carries
        // no label at all.
        writeText("""
            @prefix bpmn: <https://meta.linked.archi/bpmn/onto#> .
            @prefix skos: <http://www.w3.org/2004/02/skos/core#> .
            <https://example.org/t1> a bpmn:UserTask ${name?.let { "; skos:prefLabel \"$it\"@en" } ?: ""} .
        """.trimIndent())
    }

    /**
     * The asset directory and --offline are appended after the caller's arguments, so each call
     * only supplies the data file and options.
     */
    private fun validate(vararg args: String) =
        CommandLine(ValidateCommand()).execute(*args, "--asset-dir", assets, "--offline")

    @Test
    fun `named elements conform and an unnamed task is a violation`() {
        assertEquals(0, validate(data("Check order").path))
        // An unlabelled task fails both by default and when only the "labels" shapes are chosen,
        // but it passes when only bpmn-di-shapes is used.
        assertEquals(1, validate(data(null).path))
        assertEquals(1, validate(data(null).path, "--shapes", "labels"))
        assertEquals(0, validate(data(null).path, "--shapes", "bpmn-di-shapes"))
    }

    private fun ontology(out: File, vararg args: String) = CommandLine(OntologyCommand()).execute("--dir", out.path, *args)

    @Test
    fun `aliases expand to shape documents`() {
        val names = ValidateCommand().expandShapeAliases(listOf("di", "x", "all"))
        // "di" and "all" yield each shape document once, bpmn-onto-shapes first, and the unknown
        // "x" passes through unchanged.
        assertEquals(listOf("bpmn-onto-shapes", "bpmn-di-shapes", "x"), names)
    }

    @Test
    fun `ontology writes one file per asset, skips existing ones, and names a missing asset offline`() {
        val out = File(dir, "onto")
        assertEquals(0, ontology(out, "--asset-dir", assets, "--offline", "--only", "SHACL"))
        // --only SHACL limits the output to the two shape files.
        assertEquals(setOf("bpmn-onto-shapes.ttl", "bpmn-di-shapes.ttl"), out.list()!!.toSet())
        File(out, "bpmn-onto-shapes.ttl").writeText("kept")
        // Without --overwrite, a second full run keeps the existing "kept" file and still ends
        // with eight files.
        assertEquals(0, ontology(out, "--asset-dir", assets, "--offline"))
        assertEquals("kept", File(out, "bpmn-onto-shapes.ttl").readText())
        assertEquals(8, out.list()!!.size)
        val err = java.io.ByteArrayOutputStream()
        val saved = System.err
        // Stderr is swapped for a buffer and restored in finally, so a failed assertion cannot
        // leave it redirected for later tests.
        System.setErr(java.io.PrintStream(err))
        try {
            // The "empty" folder holds no assets, so the run exits with 2 even with --overwrite.
            assertEquals(2, ontology(out, "--asset-dir", File(dir, "empty").path, "--offline", "--overwrite"))
        } finally {
            System.setErr(saved)
        }
        assertTrue(err.toString().contains("bpmn-onto"))
    }
}
