/*
 * Resolves published assets to local copies: a document already in the scratch directory
 * (<scratchDir>/<converterId>/<name>.ttl) is read from there; otherwise it is fetched over HTTP
 * as Turtle and kept there, unless offline, where its absence is an error naming the asset.
 */
package archi.linked.converter.core.validation

import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration

class AssetStore(private val scratchDir: File, private val converterId: String, private val offline: Boolean) {

    /** A resolved asset whose document can be opened. */
    class Resolved(val asset: PublishedAssets.Asset, val file: File) {
        fun open(): InputStream = file.inputStream()
    }

    fun resolve(asset: PublishedAssets.Asset): Resolved {
        val file = File(File(scratchDir, converterId), "${asset.name}.ttl")
        if (file.isFile) return Resolved(asset, file)
        if (offline) throw FileNotFoundException(
            "Asset '${asset.name}' (${asset.url}) is not in ${file.parentFile.absolutePath} and --offline is set")
        file.parentFile.mkdirs()
        val client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL)
            .connectTimeout(Duration.ofSeconds(20)).build()
        val request = HttpRequest.newBuilder(URI.create(asset.url)).header("Accept", "text/turtle").build()
        val response = client.send(request, HttpResponse.BodyHandlers.ofByteArray())
        check(response.statusCode() == 200) { "Fetching asset '${asset.name}' from ${asset.url} gave HTTP ${response.statusCode()}" }
        val tmp = File(file.parentFile, "${asset.name}.ttl.part")
        tmp.writeBytes(response.body())
        check(tmp.renameTo(file)) { "Could not store asset '${asset.name}' at ${file.absolutePath}" }
        return Resolved(asset, file)
    }
}
