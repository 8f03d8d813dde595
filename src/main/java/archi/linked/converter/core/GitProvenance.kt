/* Locates an input file in its git working tree and builds its web blob URL, from .git files only. */
package archi.linked.converter.core

import java.io.File

object GitProvenance {
    /** Where a source file lives; [blobUrl] is null when the repository, remote or commit is unknown. */
    data class SourceRef(val file: File, val path: String?, val commit: String?, val blobUrl: String?)

    fun locate(file: File, commit: String?): SourceRef {
        val abs = file.absoluteFile
        val root = generateSequence(abs.parentFile) { it.parentFile }.firstOrNull { File(it, ".git").isDirectory }
            ?: return SourceRef(file, null, commit, null)
        val git = File(root, ".git")
        val path = abs.relativeTo(root).invariantSeparatorsPath
        val rev = commit ?: headCommit(git)
        val base = remoteUrl(git)?.let(::webBase)
        val url = if (base != null && rev != null) "$base/blob/$rev/${path.split('/').joinToString("/", transform = IriSegment::encode)}" else null
        return SourceRef(file, path, rev, url)
    }

    /** The commit HEAD points at, following a symbolic ref through loose refs or packed-refs. */
    fun headCommit(git: File): String? {
        val head = File(git, "HEAD").takeIf { it.isFile }?.readText()?.trim() ?: return null
        if (!head.startsWith("ref:")) return head.ifEmpty { null }
        val ref = head.removePrefix("ref:").trim()
        File(git, ref).takeIf { it.isFile }?.let { return it.readText().trim() }
        return File(git, "packed-refs").takeIf { it.isFile }?.readLines()
            ?.firstOrNull { it.endsWith(" $ref") }?.substringBefore(' ')
    }

    private fun remoteUrl(git: File): String? {
        val lines = File(git, "config").takeIf { it.isFile }?.readLines() ?: return null
        var inOrigin = false
        for (line in lines.map(String::trim)) {
            if (line.startsWith("[")) inOrigin = line == "[remote \"origin\"]"
            else if (inOrigin && line.startsWith("url")) return line.substringAfter('=').trim()
        }
        return null
    }

    /** https remotes only; credentials and a trailing .git are dropped. */
    private fun webBase(url: String): String? {
        if (!url.startsWith("https://")) return null
        val rest = url.removePrefix("https://").substringAfter('@').removeSuffix("/").removeSuffix(".git")
        return "https://$rest"
    }
}
