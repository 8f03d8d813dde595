/*
 * Builds a fixed folder tree for one model and hands out member positions within each folder. The
 * root is named by the model id and has Elements, Relationships and Views beneath it. The
 * constructor mints every folder IRI from the base IRI and model id, links the folders, and seeds
 * the positions. Callers then call nextPosition once for each member they place, and afterwards
 * read the tree and the position map.
 */
package archi.linked.converter.bpmn

import archi.linked.converter.core.IriMinting
import org.eclipse.rdf4j.model.IRI
import org.eclipse.rdf4j.model.ValueFactory
import org.eclipse.rdf4j.model.impl.SimpleValueFactory

/**
 * Mints a minimal folder tree (model root with Elements / Relationships / Views) and
 * assigns member positions per folder as members are added.
 */
class FolderStructure(
    private val baseIri: String,
    private val opts: ConversionOptions,
) {
    private val vf: ValueFactory = SimpleValueFactory.getInstance()
    private val mint = IriMinting(vf, baseIri, "bpmn", opts.modelId)
    private val folders = mutableListOf<FolderNode>()
    private val folderByIri = mutableMapOf<IRI, FolderNode>()
    private val positions = mutableMapOf<IRI, Int>()

    data class FolderNode(
        val iri: IRI,
        val name: String,
        val parentIri: IRI?,
        val children: MutableList<FolderNode> = mutableListOf(),
    )

    val elementsFolder: IRI
    val relationshipsFolder: IRI
    val viewsFolder: IRI

    init {
        val root = addFolder(
            FolderNode(
                iri = folderIri(listOf("bpmn", opts.modelId)),
                name = opts.modelId,
                parentIri = null,
            ),
        )
        elementsFolder = folderIri(listOf("bpmn", opts.modelId, "Elements"))
        addFolder(FolderNode(elementsFolder, "Elements", root.iri))
        relationshipsFolder = folderIri(listOf("bpmn", opts.modelId, "Relationships"))
        addFolder(FolderNode(relationshipsFolder, "Relationships", root.iri))
        viewsFolder = folderIri(listOf("bpmn", opts.modelId, "Views"))
        addFolder(FolderNode(viewsFolder, "Views", root.iri))

        // Member positions in each folder start after its sub-folders.
        for (f in folders) {
            // The root has three children, so its members start at 4; each leaf folder's members
            // start at 1.
            positions[f.iri] = f.children.size + 1
        }
    }

    val allFolders: List<FolderNode> get() = folders

    /**
     * This is the live map, so after placements each value is one past the last position handed
     * out.
     */
    var memberPositions: Map<IRI, Int>
        get() = positions
        set(value) { positions.putAll(value) }

    private fun addFolder(node: FolderNode): FolderNode {
        folders.add(node)
        folderByIri[node.iri] = node
        // A parent must be added before its child, or the child is never linked into it.
        node.parentIri?.let { folderByIri[it]?.children?.add(node) }
        return node
    }

    /** Assign the next position within a folder and return it. */
    fun nextPosition(folderIri: IRI): Int {
        // merge stores the old value plus 1 and returns the new one, so subtracting 1 yields the
        // old value. For example, a stored 4 becomes 5 and 4 is returned. A folder not yet in the
        // map gets 1 stored and receives 0.
        return positions.merge(folderIri, 1, Int::plus)!! - 1
    }

    private fun folderIri(segments: List<String>): IRI = mint.folderIri(*segments.toTypedArray())
}
