/*
 * The identity lock: identity-lock.yaml beside the diagrams index records, for each indexed file,
 * the model id, view id and lifecycle state it was last converted under, so that an undeclared
 * identity change or an illegal state transition fails the run instead of silently re-minting IRIs.
 */
package archi.linked.converter.core

import java.io.File
import org.yaml.snakeyaml.DumperOptions
import org.yaml.snakeyaml.Yaml

class IdentityLock private constructor(private val file: File) {

    private data class Entry(val modelId: String?, val viewId: String?, val state: LifecycleState?)

    private val entries = LinkedHashMap<String, Entry>()

    init {
        if (file.isFile) {
            val doc = file.reader().use { Yaml().load<Any?>(it) } as? Map<*, *>
            (doc?.get("entries") as? Map<*, *>)?.forEach { (path, v) ->
                val e = v as? Map<*, *> ?: return@forEach
                entries[path.toString()] = Entry(
                    e["modelId"]?.toString(), e["viewId"]?.toString(),
                    e["state"]?.toString()?.let(LifecycleState::of),
                )
            }
        }
    }

    /**
     * Checks one file against its record and records what it is converted under now. Throws
     * IllegalArgumentException on an undeclared id change or an illegal state transition.
     */
    fun reconcile(
        path: String, modelId: String, viewId: String?, formerModelIds: List<String>, formerViewIds: List<String>,
        state: LifecycleState?, allowIdentityChange: Boolean, allowStateChange: Boolean,
    ) {
        val old = entries[path]
        if (old != null) {
            require(allowIdentityChange || old.modelId == null || old.modelId == modelId || old.modelId in formerModelIds) {
                "$path: the model id changed from '${old.modelId}' to '$modelId' (${file.name}). " +
                    "List '${old.modelId}' under formerModelIds in the index, or pass --allow-identity-change."
            }
            require(allowIdentityChange || old.viewId == null || viewId == null || old.viewId == viewId || old.viewId in formerViewIds) {
                "$path: the view id changed from '${old.viewId}' to '$viewId' (${file.name}). " +
                    "List '${old.viewId}' under formerViewIds in the index, or pass --allow-identity-change."
            }
            require(allowStateChange || !illegal(old.state, state)) {
                "$path: the lifecycle state cannot move from ${old.state?.id} to ${state?.id}. Pass --allow-state-change to accept it."
            }
        }
        entries[path] = Entry(modelId, viewId ?: old?.viewId, state ?: old?.state)
    }

    /** Reports, without failing, the state drift of entries the selection holds back. */
    fun reconcileWithheld(withheld: List<DiagramsIndex.Withheld>, allowStateChange: Boolean): List<String> =
        withheld.mapNotNull { w ->
            val old = entries[w.path] ?: return@mapNotNull null
            if (illegal(old.state, w.state) && !allowStateChange) {
                "${w.path}: withheld, and its lifecycle state cannot move from ${old.state?.id} to ${w.state?.id}; the record is kept."
            } else {
                entries[w.path] = old.copy(state = w.state ?: old.state)
                null
            }
        }

    fun write() {
        val out = entries.toSortedMap().mapValues { (_, e) ->
            listOfNotNull(e.modelId?.let { "modelId" to it }, e.viewId?.let { "viewId" to it }, e.state?.let { "state" to it.id }).toMap()
        }
        val options = DumperOptions().apply { defaultFlowStyle = DumperOptions.FlowStyle.BLOCK }
        file.writeText(Yaml(options).dump(mapOf("entries" to out)))
    }

    private fun illegal(old: LifecycleState?, new: LifecycleState?) = old != null && new != null && !old.canMoveTo(new)

    companion object {
        const val FILE_NAME = "identity-lock.yaml"

        /** The lock beside [indexFile]; null when no index drives the run. */
        fun beside(indexFile: File?): IdentityLock? =
            indexFile?.let { IdentityLock(File(it.absoluteFile.parentFile, FILE_NAME)) }
    }
}
