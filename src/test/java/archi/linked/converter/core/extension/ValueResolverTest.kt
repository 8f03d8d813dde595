/*
 * Exercises ValueResolver on prefixed names and bare ids, using a one-entry prefix map and an
 * optional global namespace.
 */
package archi.linked.converter.core.extension

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs

class ValueResolverTest {
    private val ns = mapOf("ex" to "https://ex.org/ns#")
    private fun resolve(raw: String, global: String?) = ValueResolver.resolve(ExtensionValue.of(raw, ns::get), global, "--ns-global-id")

    @Test
    fun `prefixed name with a known prefix expands to an IRI`() {
        assertEquals(Resolution.AsIri("https://ex.org/ns#owner"), resolve("ex:owner", null))
        // Even with a global namespace given, an unknown prefix is not treated as a bare id.
        assertIs<Resolution.Unresolvable>(resolve("zz:owner", "https://g.org/id/"))
    }

    @Test
    fun `bare id resolves under the global namespace only when one is given`() {
        // The bare id is appended directly to the global namespace.
        assertEquals(Resolution.AsIri("https://g.org/id/Task_1"), resolve("Task_1", "https://g.org/id/"))
        val r = assertIs<Resolution.Unresolvable>(resolve("Task_1", null))
        // The unresolvable result keeps the original text for reporting.
        assertEquals("Task_1", r.raw)
    }
}
