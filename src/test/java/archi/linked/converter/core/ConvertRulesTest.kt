/*
 * Checks three rules in the core package. Output option strings of the form
 * path[:FORMAT[:profile]] become format and profile pairs. Lifecycle selections exclude the named
 * states. An identity lock rejects unsafe changes between reconcile calls. Each bad input must end
 * in IllegalArgumentException.
 */
package archi.linked.converter.core

import java.io.File
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ConvertRulesTest {

    @Test
    fun `output specs take the format from the suffix, else the extension, else the fallback`() {
        // For a.trig the format comes from the extension, for b.out from the NQUADS suffix, and
        // c.unknownext falls back to the TURTLE default.
        val specs = OutputSpec.fromOptions(listOf("a.trig", "b.out:NQUADS:no-views", "c.unknownext"), null, OutputFormat.TURTLE) {}
        assertEquals(listOf(OutputFormat.TRIG, OutputFormat.NQUADS, OutputFormat.TURTLE), specs.map { it.format })
        assertEquals(OutputSpec.Profile.NO_VIEWS, specs[1].profile)
        // A spec with no profile part gets a profile that does not filter.
        assertFalse(specs[0].profile.isFiltering)
        // An unknown format name such as FOO is rejected, and the next line shows that an unknown
        // profile name such as tiny is rejected as well.
        assertThrows<IllegalArgumentException> { OutputSpec.fromOptions(listOf("x.ttl:FOO"), null, OutputFormat.TRIG) {} }
        assertThrows<IllegalArgumentException> { OutputSpec.fromOptions(listOf("x.ttl:TURTLE:tiny"), null, OutputFormat.TRIG) {} }
    }

    @Test
    fun `lifecycle selection excludes named states and refuses unknown or all`() {
        val sel = LifecycleState.selection(listOf("draft", "archived"))
        assertFalse(sel.includes(LifecycleState.DRAFT))
        assertTrue(sel.includes(LifecycleState.PUBLISH))
        // An element with no state (null) stays included.
        assertTrue(sel.includes(null))
        assertThrows<IllegalArgumentException> { LifecycleState.selection(listOf("final")) }
        // Excluding every state's id is refused just like an unknown name.
        assertThrows<IllegalArgumentException> { LifecycleState.selection(LifecycleState.entries.map { it.id }) }
    }

    @Test
    fun `identity lock refuses an undeclared id change and an illegal state move`() {
        val dir = Files.createTempDirectory("lock").toFile()
        val index = File(dir, "index.yaml")
        // The first lock records a.bpmn under id "orders" in PUBLISH, and write() persists this so
        // that a second beside() on the same index sees it.
        IdentityLock.beside(index)!!.apply {
            reconcile("a.bpmn", "orders", "main", emptyList(), emptyList(), LifecycleState.PUBLISH, false, false)
            write()
        }
        val lock = IdentityLock.beside(index)!!
        assertThrows<IllegalArgumentException> {
            lock.reconcile("a.bpmn", "orders2", "main", emptyList(), emptyList(), LifecycleState.PUBLISH, false, false)
        }
        // Listing "orders" as a previous id makes the rename to "orders2" acceptable.
        lock.reconcile("a.bpmn", "orders2", "main", listOf("orders"), emptyList(), LifecycleState.PUBLISH, false, false)
        assertThrows<IllegalArgumentException> {
            lock.reconcile("a.bpmn", "orders2", "main", emptyList(), emptyList(), LifecycleState.DRAFT, false, false)
        }
        // With both trailing flags set to true, both a rename and a move from PUBLISH to DRAFT are
        // accepted.
        lock.reconcile("a.bpmn", "orders3", "main", emptyList(), emptyList(), LifecycleState.DRAFT, true, true)
    }
}
