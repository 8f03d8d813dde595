/*
 * Reads the diagrams index, a YAML file that lists the diagram files of a repository with their
 * identity and descriptive metadata, and decides which input files a run converts.
 *
 * Format (every key but `file` is optional):
 *
 *   prefixes: { ex: "https://example.org/" }
 *   diagrams:
 *     - file: processes/orders.bpmn        # relative to --diagrams-root, else to the index's folder
 *       modelId: orders
 *       viewId: main
 *       state: publish                     # draft, in-review, publish, deprecated, archived
 *       title: / modelTitle: / author: / version: / created: / modified: / description:
 *       supersededBy: orders-v2            # the successor's model id
 *       formerModelIds: [order-process]
 *       formerViewIds: [overview]
 *       architectureState: baseline        # baseline, transition, target (the view's)
 *       modelArchitectureState: target
 *       assertions: [{ subject: Task_1, predicate: ex:owner, value: ex:alice }]
 *       model: [{ predicate: ex:domain, value: ex:sales }]
 *       view:  [{ predicate: ex:audience, value: "Operations" }]
 */
package archi.linked.converter.core

import archi.linked.converter.core.extension.ExtensionAssertionEmitter
import archi.linked.converter.core.extension.ExtensionValue
import java.io.File
import org.yaml.snakeyaml.Yaml

object DiagramsIndex {

    /** An index entry held back by the lifecycle selection. */
    data class Withheld(val path: String, val modelId: String?, val state: LifecycleState?)

    /** The files a run converts, with the index metadata of each. */
    class Selection internal constructor(
        private val root: File?,
        private val entries: Map<String, ModelMetadata>,
        private val states: LifecycleState.Selection,
        val isIndexed: Boolean,
    ) {
        /** Index entries whose state the selection excludes. */
        val withheld: List<Withheld> = entries.filterValues { !states.includes(it.state) }
            .map { (path, meta) -> Withheld(path, meta.modelId, meta.state) }

        /** Without an index every file is converted; with one, only listed files in a selected state. */
        fun includes(file: File): Boolean {
            if (!isIndexed) return true
            val meta = entries[pathOf(file)] ?: return false
            return states.includes(meta.state)
        }

        fun metadataFor(file: File): ModelMetadata? = entries[pathOf(file)]

        /** The file's path relative to the diagrams root, with '/' separators. */
        fun pathOf(file: File): String {
            val base = root ?: return file.path.replace(File.separatorChar, '/')
            return file.canonicalFile.relativeToOrSelf(base.canonicalFile).path.replace(File.separatorChar, '/')
        }
    }

    fun select(indexFile: File?, diagramsRoot: File?, selection: LifecycleState.Selection): Selection {
        if (indexFile == null) return Selection(diagramsRoot, emptyMap(), selection, false)
        require(indexFile.isFile) { "Diagrams index not found: ${indexFile.path}" }
        val root = diagramsRoot ?: indexFile.absoluteFile.parentFile
        val doc = indexFile.reader().use { Yaml().load<Any?>(it) } as? Map<*, *>
            ?: throw IllegalArgumentException("Diagrams index ${indexFile.name} is not a YAML mapping.")
        val globalPrefixes = strings(doc["prefixes"])
        val entries = LinkedHashMap<String, ModelMetadata>()
        for (item in doc["diagrams"] as? List<*> ?: emptyList<Any>()) {
            val e = item as? Map<*, *> ?: continue
            val path = e["file"]?.toString()?.trim()?.removePrefix("./")
                ?: throw IllegalArgumentException("Diagrams index ${indexFile.name}: an entry has no 'file'.")
            val prefixes = globalPrefixes + strings(e["prefixes"])
            entries[path] = ModelMetadata(
                modelId = text(e, "modelId"), fileName = File(path).name,
                viewId = text(e, "viewId"), state = text(e, "state")?.let(LifecycleState::of),
                modelTitle = text(e, "modelTitle"), supersededBy = text(e, "supersededBy"),
                title = text(e, "title"), author = text(e, "author"), version = text(e, "version"),
                created = text(e, "created"), modified = text(e, "modified"), description = text(e, "description"),
                formerModelIds = list(e["formerModelIds"]), formerViewIds = list(e["formerViewIds"]),
                architectureState = text(e, "architectureState")?.let(::architectureState),
                modelArchitectureState = text(e, "modelArchitectureState")?.let(::architectureState),
                prefixes = prefixes,
                assertions = assertions(e["assertions"], prefixes, withSubject = true),
                viewAssertions = assertions(e["view"], prefixes, withSubject = false),
                modelAssertions = assertions(e["model"], prefixes, withSubject = false),
            )
        }
        return Selection(root, entries, selection, true)
    }

    private fun text(e: Map<*, *>, key: String): String? = e[key]?.toString()?.trim()?.takeIf { it.isNotEmpty() }

    private fun list(v: Any?): List<String> = (v as? List<*>)?.mapNotNull { it?.toString() } ?: emptyList()

    private fun strings(v: Any?): Map<String, String> =
        (v as? Map<*, *>)?.entries?.associate { it.key.toString() to it.value.toString() } ?: emptyMap()

    private fun architectureState(name: String): ModelMetadata.ArchitectureState =
        ModelMetadata.ArchitectureState.entries.firstOrNull { it.name.equals(name, ignoreCase = true) }
            ?: throw IllegalArgumentException("Unknown architecture state '$name'.")

    private fun assertions(v: Any?, prefixes: Map<String, String>, withSubject: Boolean) =
        (v as? List<*>).orEmpty().filterIsInstance<Map<*, *>>().map { a ->
            ExtensionAssertionEmitter.Assertion(
                subjectId = if (withSubject) a["subject"]?.toString() else null,
                predicate = a["predicate"]?.toString()
                    ?: throw IllegalArgumentException("An index assertion has no 'predicate'."),
                value = ExtensionValue.of(a["value"]?.toString() ?: "") { prefixes[it] },
            )
        }
}
