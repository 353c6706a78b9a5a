/*
 * Lists and fetches files from a public GitHub repository pinned to a 40-hex commit, for preview
 * only. Both tree and file first validate the repo, then build an HTTPS URL and pass it to the
 * injectable request function, which defaults to boundedGet. boundedGet accepts only the two
 * GitHub hosts, refuses redirects and non-200 responses, and stops once the byte limit is passed.
 * tree keeps only blob paths that SourceIconPaths.safePath accepts.
 */
package dev.synevan

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/** Accesses GitHub only at an immutable verified commit and only for preview. */
class GitHubSourceIconClient(
    private val request: (URL, Int) -> ByteArray = ::boundedGet,
) {
    fun tree(repo: VerifiedRepo): Tree {
        validate(repo)
        val url = URL("https://api.github.com/repos/${repo.owner}/${repo.name}/git/trees/${repo.commit}?recursive=1")
        val json = JSONObject(String(request(url, MAX_TREE_BYTES), Charsets.UTF_8))
        // The default of true means a response with no "truncated" field is rejected as well.
        if (json.optBoolean("truncated", true)) error("GitHub returned a truncated source tree")
        val array = json.getJSONArray("tree")
        if (array.length() > 15_000) error("Source tree is too large")
        val files = buildSet {
            for (i in 0 until array.length()) {
                val item = array.getJSONObject(i)
                val path = item.optString("path")
                if (item.optString("type") == "blob" && SourceIconPaths.safePath(path)) add(path)
            }
        }
        return Tree(files)
    }

    fun file(repo: VerifiedRepo, path: String, maxBytes: Int = MAX_RESOURCE_BYTES): ByteArray {
        validate(repo)
        require(SourceIconPaths.safePath(path)) { "Unsafe source path" }
        // Each segment is encoded on its own so slashes stay separators, and "+" becomes %20
        // because a plus in a URL path is literal: "res/my icon.png" becomes "res/my%20icon.png".
        val encoded = path.split('/').joinToString("/") { URLEncoder.encode(it, "UTF-8").replace("+", "%20") }
        val url = URL("https://raw.githubusercontent.com/${repo.owner}/${repo.name}/${repo.commit}/$encoded")
        return request(url, maxBytes)
    }

    private fun validate(repo: VerifiedRepo) {
        val owner = Regex("[A-Za-z0-9_.-]+")
        require(owner.matches(repo.owner) && owner.matches(repo.name))
        require(Regex("[a-f0-9]{40}").matches(repo.commit))
        require(repo.url == "https://github.com/${repo.owner}/${repo.name}.git" ||
            repo.url == "https://github.com/${repo.owner}/${repo.name}") { "Only pinned public GitHub repositories may be previewed" }
    }

    data class Tree(val files: Set<String>)

    companion object {
        const val MAX_TREE_BYTES = 1_500_000
        const val MAX_RESOURCE_BYTES = 512_000
        const val MAX_XML_BYTES = 64_000

        fun boundedGet(url: URL, limit: Int): ByteArray {
            require(url.protocol == "https" && url.host in setOf("api.github.com", "raw.githubusercontent.com")
                && url.userInfo == null && url.port == -1) { "Untrusted icon URL" }
            // Because limit is capped at MAX_TREE_BYTES, a file call with maxBytes above 1_500_000
            // fails here.
            require(limit in 1..MAX_TREE_BYTES)
            val connection = url.openConnection() as HttpURLConnection
            try {
                connection.instanceFollowRedirects = false
                connection.connectTimeout = 5_000; connection.readTimeout = 8_000
                connection.setRequestProperty("Accept", "application/vnd.github+json")
                connection.setRequestProperty("User-Agent", "SyneVan-source-icon-preview/1")
                if (connection.responseCode != 200) error("Source asset HTTP ${connection.responseCode}")
                // A length of -1 means the server sent none, and the read loop below still
                // enforces the limit.
                check(connection.contentLengthLong in -1..limit.toLong())
                val output = ByteArrayOutputStream()
                connection.inputStream.use { stream ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    while (true) {
                        val read = stream.read(buffer)
                        if (read < 0) break
                        // The check runs before the write, so the buffered output never grows past
                        // limit bytes.
                        if (output.size() + read > limit) error("Source asset size limit exceeded")
                        output.write(buffer, 0, read)
                    }
                }
                return output.toByteArray()
            } finally { connection.disconnect() }
        }
    }
}
