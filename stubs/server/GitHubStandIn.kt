/*
 * Stand-in for GitHub and the app's sign-in broker, served by StandInServer from the bare
 * repositories that stubs/setup builds under target/stubs/repos/<owner>/<name>.git (a repository
 * is private when its config says synevan.private = true). github.com: git smart HTTP upload-pack
 * through JGit and the OAuth authorize page, which approves at once as the one user here;
 * api.github.com: the user, the app's installations (one per owner, all repositories) with their
 * repositories, and git trees; raw.githubusercontent.com: files at a commit; synevan.dev's broker:
 * the PKCE code exchange and the refresh, with GitHub's token lifetimes. Tokens exist only through
 * that flow; private repositories and the API take only tokens that are known and unexpired.
 */
package dev.synevan.server

import com.sun.net.httpserver.HttpExchange
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.CRC32
import java.util.zip.GZIPInputStream
import org.eclipse.jgit.lib.Constants
import org.eclipse.jgit.lib.FileMode
import org.eclipse.jgit.lib.ObjectId
import org.eclipse.jgit.lib.Repository
import org.eclipse.jgit.storage.file.FileRepositoryBuilder
import org.eclipse.jgit.transport.PacketLineOut
import org.eclipse.jgit.transport.RefAdvertiser
import org.eclipse.jgit.transport.UploadPack
import org.eclipse.jgit.treewalk.TreeWalk
import org.json.JSONArray
import org.json.JSONObject

internal class GitHubStandIn(private val repos: File, private val now: () -> Long = System::currentTimeMillis) {
    private class Code(val clientId: String, val redirectUri: String, val challenge: String?, val expiresAt: Long)
    private class Grant(val user: String, val clientId: String, val expiresAt: Long)

    private val codes = ConcurrentHashMap<String, Code>()
    private val accessTokens = ConcurrentHashMap<String, Grant>()
    private val refreshTokens = ConcurrentHashMap<String, Grant>()
    private val random = SecureRandom()

    /** github.com: the authorize page and git over smart HTTP. */
    fun web(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        if (path == "/login/oauth/authorize") return authorize(exchange)
        val match = Regex("/([^/]+)/([^/]+?)(?:\\.git)?/(info/refs|git-upload-pack)").matchEntire(path)
            ?: return exchange.reply(404, "Not Found")
        val (owner, name, service) = match.destructured
        val repository = open(owner, name) ?: return exchange.reply(404, "Repository not found.")
        repository.use { repo ->
            val basic = exchange.requestHeaders.getFirst("Authorization")?.takeIf { it.startsWith("Basic ") }?.let {
                String(Base64.getDecoder().decode(it.removePrefix("Basic ").trim())).split(':', limit = 2)
            }
            val token = basic?.takeIf { it.size == 2 && it[0] == "x-access-token" }?.get(1)
            if (isPrivate(repo) && !canRead(userOf(token), owner)) {
                exchange.responseHeaders.set("WWW-Authenticate", "Basic realm=\"GitHub\"")
                return exchange.reply(401, "Invalid username or token.")
            }
            val pack = UploadPack(repo).apply {
                setBiDirectionalPipe(false)
                // GitHub lets a client fetch any commit reachable from a ref, which pinned builds need.
                setRequestPolicy(UploadPack.RequestPolicy.REACHABLE_COMMIT)
                exchange.requestHeaders.getFirst("Git-Protocol")?.let { setExtraParameters(it.split(':').filter(String::isNotEmpty)) }
            }
            val out = ByteArrayOutputStream()
            if (service == "info/refs") {
                if (exchange.query()["service"] != "git-upload-pack") return exchange.reply(403, "Unsupported service")
                pack.sendAdvertisedRefs(RefAdvertiser.PacketLineOutRefAdvertiser(PacketLineOut(out)), "git-upload-pack")
                exchange.reply(200, out.toByteArray(), "application/x-git-upload-pack-advertisement")
            } else {
                if (exchange.requestMethod != "POST") return exchange.reply(405, "Method Not Allowed")
                val gzip = exchange.requestHeaders.getFirst("Content-Encoding") == "gzip"
                pack.upload(if (gzip) GZIPInputStream(exchange.requestBody) else exchange.requestBody, out, null)
                exchange.reply(200, out.toByteArray(), "application/x-git-upload-pack-result")
            }
        }
    }

    /** Approves at once (the user is signed in to GitHub) and sends the browser back with a code. */
    private fun authorize(exchange: HttpExchange) {
        val query = exchange.query()
        val clientId = query["client_id"].orEmpty()
        val redirect = query["redirect_uri"] ?: CALLBACK
        if (clientId.isBlank()) return exchange.reply(404, "Not Found")
        if (redirect != CALLBACK) return exchange.reply(400, "The redirect_uri is not associated with this application.")
        val challenge = query["code_challenge"]
        val params = if (challenge != null && query["code_challenge_method"] != "S256") {
            listOf("error" to "invalid_request", "error_description" to "code_challenge_method must be S256")
        } else {
            val code = newToken("")
            codes[code] = Code(clientId, redirect, challenge, now() + 10 * 60_000L)
            listOf("code" to code)
        }
        val location = redirect + "?" + (params + listOfNotNull(query["state"]?.let { "state" to it }))
            .joinToString("&") { (key, value) -> "$key=${URLEncoder.encode(value, "UTF-8")}" }
        exchange.responseHeaders.set("Location", location)
        exchange.reply(302)
    }

    /** synevan.dev/auth/github/token: trades a code (with its PKCE verifier) or a refresh token. */
    fun broker(exchange: HttpExchange) {
        if (exchange.requestMethod != "POST") return exchange.reply(405, "Method Not Allowed")
        val body = runCatching { JSONObject(exchange.requestBody.readBytes().decodeToString()) }.getOrNull()
            ?: return exchange.json(400, JSONObject().put("error", "invalid_request"))
        val clientId = body.optString("client_id")
        val user = when (body.optString("grant_type")) {
            "authorization_code" -> {
                // A code is spent by its first use, right or wrong.
                val code = codes.remove(body.optString("code"))
                val challenge = s256(body.optString("code_verifier"))
                if (code == null || code.expiresAt <= now() || code.clientId != clientId ||
                    body.optString("redirect_uri", code.redirectUri) != code.redirectUri ||
                    (code.challenge != null && code.challenge != challenge)
                ) return exchange.json(400, JSONObject().put("error", "invalid_grant"))
                USER
            }
            "refresh_token" -> {
                // Refresh tokens rotate: the old one is gone after this call.
                val old = refreshTokens.remove(body.optString("refresh_token"))
                if (old == null || old.expiresAt <= now() || old.clientId != clientId) {
                    return exchange.json(401, JSONObject().put("error", "bad_refresh_token"))
                }
                old.user
            }
            else -> return exchange.json(400, JSONObject().put("error", "unsupported_grant_type"))
        }
        val access = newToken("ghu_")
        val refresh = newToken("ghr_")
        accessTokens[access] = Grant(user, clientId, now() + ACCESS_SECONDS * 1000)
        refreshTokens[refresh] = Grant(user, clientId, now() + REFRESH_SECONDS * 1000)
        exchange.json(200, JSONObject().put("access_token", access).put("expires_in", ACCESS_SECONDS)
            .put("refresh_token", refresh).put("refresh_token_expires_in", REFRESH_SECONDS).put("token_type", "bearer"))
    }

    /** api.github.com: anonymous for public data; a token given must be valid. */
    fun api(exchange: HttpExchange) {
        val header = exchange.requestHeaders.getFirst("Authorization")
        val user = header?.let { userOf(it.substringAfter(' ').trim()) ?: return exchange.json(401, message("Bad credentials")) }
        val path = exchange.requestURI.path.trimEnd('/')
        Regex("/repos/([^/]+)/([^/]+)/git/trees/([^/]+)").matchEntire(path)?.let { match ->
            val (owner, name, sha) = match.destructured
            return tree(exchange, owner, name, sha, user)
        }
        if (path.startsWith("/user") && user == null) return exchange.json(401, message("Requires authentication"))
        val installations = installations()
        Regex("/user/installations/(\\d+)/repositories").matchEntire(path)?.let { match ->
            val owner = installations[match.groupValues[1].toLong()] ?: return exchange.json(404, message("Not Found"))
            val all = File(repos, owner).list().orEmpty().filter { it.endsWith(".git") }.sorted().mapNotNull { repositoryJson(owner, it.removeSuffix(".git")) }
            return exchange.json(200, JSONObject().put("total_count", all.size).put("repositories", JSONArray(page(exchange, all))))
        }
        when (path) {
            "/user" -> exchange.json(200, JSONObject().put("login", user).put("id", id(user!!)).put("type", "User").put("name", "SyneVan User"))
            "/user/installations" -> {
                // Every owner folder counts as an installation with repository_selection "all",
                // unlike GitHub, where an installation exists only after the owner installs the
                // app and may cover only selected repositories.
                val all = installations.map { (id, owner) ->
                    JSONObject().put("id", id).put("app_slug", "synevan").put("repository_selection", "all")
                        .put("account", JSONObject().put("login", owner).put("id", id(owner)).put("type", "Organization"))
                }
                exchange.json(200, JSONObject().put("total_count", all.size).put("installations", JSONArray(page(exchange, all))))
            }
            else -> exchange.json(404, message("Not Found"))
        }
    }

    private fun tree(exchange: HttpExchange, owner: String, name: String, sha: String, user: String?) {
        val repository = open(owner, name) ?: return exchange.json(404, message("Not Found"))
        repository.use { repo ->
            if (isPrivate(repo) && !canRead(user, owner)) return exchange.json(404, message("Not Found"))
            val id = resolveTree(repo, sha) ?: return exchange.json(404, message("Not Found"))
            val entries = JSONArray()
            val recursive = exchange.query().containsKey("recursive")
            TreeWalk(repo).use { walk ->
                walk.addTree(id)
                while (walk.next()) {
                    val mode = walk.getFileMode(0)
                    val objectId = walk.getObjectId(0)
                    val type = when (mode) { FileMode.TREE -> "tree"; FileMode.GITLINK -> "commit"; else -> "blob" }
                    val entry = JSONObject().put("path", walk.pathString).put("mode", "%06o".format(mode.bits))
                        .put("type", type).put("sha", objectId.name)
                    if (type == "blob") entry.put("size", walk.objectReader.getObjectSize(objectId, Constants.OBJ_BLOB))
                    entries.put(entry)
                    // GitHub lists the trees too, then their contents.
                    if (walk.isSubtree && recursive) walk.enterSubtree()
                }
            }
            // The whole tree is always listed and truncated is always false, unlike GitHub, which
            // cuts a recursive listing that grows past its size limit and then sets truncated to
            // true.
            exchange.json(200, JSONObject().put("sha", id.name).put("url", "$API/repos/$owner/$name/git/trees/${id.name}")
                .put("tree", entries).put("truncated", false))
        }
    }

    /** raw.githubusercontent.com/<owner>/<name>/<commit or branch>/<path>. */
    fun raw(exchange: HttpExchange) {
        val parts = exchange.requestURI.rawPath.removePrefix("/").split('/').map { URLDecoder.decode(it.replace("+", "%2B"), "UTF-8") }
        if (parts.size < 4) return exchange.reply(404, "404: Not Found")
        val (owner, name, ref) = parts
        val repository = open(owner, name) ?: return exchange.reply(404, "404: Not Found")
        repository.use { repo ->
            val token = exchange.requestHeaders.getFirst("Authorization")?.substringAfter(' ')?.trim()
            if (isPrivate(repo) && !canRead(userOf(token), owner)) return exchange.reply(404, "404: Not Found")
            val tree = resolveTree(repo, ref) ?: return exchange.reply(404, "404: Not Found")
            val walk = TreeWalk.forPath(repo, parts.drop(3).joinToString("/"), tree) ?: return exchange.reply(404, "404: Not Found")
            val bytes = walk.use { repo.open(it.getObjectId(0), Constants.OBJ_BLOB).bytes }
            exchange.reply(200, bytes, if (0.toByte() in bytes) "application/octet-stream" else "text/plain; charset=utf-8")
        }
    }

    private fun repositoryJson(owner: String, name: String): JSONObject? = open(owner, name)?.use { repo ->
        val description = File(repo.directory, "description").takeIf { it.isFile }?.readText()?.trim()
        JSONObject().put("id", id("$owner/$name")).put("name", name).put("full_name", "$owner/$name")
            .put("private", isPrivate(repo)).put("visibility", if (isPrivate(repo)) "private" else "public")
            .put("owner", JSONObject().put("login", owner).put("id", id(owner)).put("type", "Organization"))
            .put("html_url", "https://github.com/$owner/$name").put("clone_url", "https://github.com/$owner/$name.git")
            .put("default_branch", Repository.shortenRefName(repo.fullBranch)).put("description", description ?: JSONObject.NULL)
    }

    /**
     * Gives only the slice of items and sends no Link header, unlike GitHub, which points to the
     * next and last pages through a Link header. A client here can tell the end only from
     * total_count or a page shorter than per_page.
     */
    private fun page(exchange: HttpExchange, items: List<JSONObject>): List<JSONObject> {
        val query = exchange.query()
        val size = (query["per_page"]?.toIntOrNull() ?: 30).coerceIn(1, 100)
        val page = (query["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
        return items.drop((page - 1) * size).take(size)
    }

    /** One installation of the app per owner that has repositories here, with all of them. */
    private fun installations(): Map<Long, String> =
        repos.list().orEmpty().filter { File(repos, it).isDirectory }.sorted().associateBy { id("installation/$it") }

    private fun open(owner: String, name: String): Repository? {
        val safe = Regex("[A-Za-z0-9_-][A-Za-z0-9_.-]*")
        if (!safe.matches(owner) || !safe.matches(name)) return null
        val dir = File(repos, "$owner/$name.git")
        return if (File(dir, "HEAD").isFile) FileRepositoryBuilder().setGitDir(dir).setMustExist(true).build() else null
    }

    /** The tree of a commit id, branch or tag, or a tree id; no other revision syntax. */
    private fun resolveTree(repo: Repository, rev: String): ObjectId? =
        if (!Regex("[A-Za-z0-9_.-]+").matches(rev)) null else runCatching { repo.resolve("$rev^{tree}") }.getOrNull()

    private fun isPrivate(repo: Repository) = repo.config.getBoolean("synevan", "private", false)

    private fun userOf(token: String?): String? = token?.let { accessTokens[it] }?.takeIf { it.expiresAt > now() }?.user

    private fun canRead(user: String?, owner: String) = user != null && owner in installations().values

    private fun newToken(prefix: String) = prefix + ByteArray(20).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    private fun s256(verifier: String): String = Base64.getUrlEncoder().withoutPadding()
        .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)))

    private fun id(name: String): Long = CRC32().apply { update(name.toByteArray()) }.value

    private fun message(text: String) = JSONObject().put("message", text)

    companion object {
        /** The one account that signs in here. */
        const val USER = "synevan-user"
        const val CALLBACK = "https://synevan.dev/auth/github/callback"
        private const val API = "https://api.github.com"
        /** GitHub's lifetimes for an app's user tokens: 8 hours and about 6 months. */
        const val ACCESS_SECONDS = 28_800L
        const val REFRESH_SECONDS = 15_897_600L
    }
}
