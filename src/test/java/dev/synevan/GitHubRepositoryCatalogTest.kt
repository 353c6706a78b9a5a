/*
 * Tests GitHubRepositoryCatalog against an in-memory GitHubApiTransport, and the HTTP transport
 * and auth client against a loopback server. ApiDouble answers only for the Bearer token in
 * validToken and can force one status on every call. It serves installations and repositories in
 * pages set by per_page and page, and records each URL. setUp stores a session whose refresh
 * callback counts its calls and returns gho_new. The tests cover paging with duplicates, one
 * refresh after a 401 before sign-out, status-to-code mapping, and transports that return status
 * and body even for errors.
 */
package dev.synevan

import android.net.Uri
import com.sun.net.httpserver.HttpServer
import dev.synevan.device.AndroidKeyStoreStandIn
import java.net.InetAddress
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GitHubRepositoryCatalogTest {
    /** Installations 7 (repos 1..101) and 8 (repos 100..102), paged like the API, for one token. */
    private inner class ApiDouble : GitHubApiTransport {
        var validToken = "gho_new"
        var forcedStatus = 0
        val requests = mutableListOf<String>()

        override fun get(url: String, headers: Map<String, String>): GitHubApiResponse {
            requests += url
            if (headers["Authorization"] != "Bearer $validToken") return GitHubApiResponse(401, "{}")
            // Checked after the token, so a wrong token still gets 401 whatever status is forced.
            if (forcedStatus != 0) return GitHubApiResponse(forcedStatus, "{}")
            val uri = Uri.parse(url)
            val size = uri.getQueryParameter("per_page")!!.toInt()
            // Pages start at 1: with per_page 100, page 2 skips 100 items, so installation 7
            // yields repo-101 alone.
            val skip = (uri.getQueryParameter("page")!!.toInt() - 1) * size
            val (key, items) = when (uri.path) {
                "/user/installations" -> "installations" to listOf(7L, 8L).map { JSONObject().put("id", it) }
                else -> "repositories" to (if ("/7/" in uri.path!!) 1L..101L else 100L..102L).map(::repository)
            }
            return GitHubApiResponse(200, JSONObject().put(key, JSONArray(items.drop(skip).take(size))).toString())
        }

        private fun repository(id: Long) = JSONObject().put("id", id).put("name", "repo-$id")
            .put("owner", JSONObject().put("login", "octo")).put("clone_url", "https://github.com/octo/repo-$id.git")
    }

    private val api = ApiDouble()
    private var refreshes = 0
    private lateinit var sessions: GitHubSessionRepository
    private lateinit var catalog: GitHubRepositoryCatalog

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.register()
        // Both tokens stay valid for an hour, so only a 401 makes the session refresh.
        val later = System.currentTimeMillis() + 3_600_000L
        sessions = GitHubSessionRepository(GitHubSessionStore.from(RuntimeEnvironment.getApplication()), {
            refreshes++
            GitHubTokenSet("gho_new", later, "ghr_new", later, "bearer")
        })
        // The stored refresh token differs from the one the callback returns.
        sessions.replaceSession(GitHubTokenSet("gho_new", later, "ghr_old", later, "bearer"))
        catalog = GitHubRepositoryCatalog(sessions, api)
    }

    /**
     * An empty query lists everything; the helper returns the code carried by the thrown
     * exception.
     */
    private fun assertCode(code: String) =
        assertEquals(code, assertThrows(RepositoryCatalogException::class.java) { catalog.list("") }.code)

    @Test
    fun listsEveryPageOfEveryInstallationOnce() {
        assertEquals(102, catalog.list("").size)
        // One call for installations, two pages for installation 7 and one for installation 8 make
        // four.
        assertEquals(4, api.requests.size)
        // The query is trimmed and case-insensitive. Repo 101 belongs to both installations but is
        // listed once, under 7.
        assertEquals(listOf(7L), catalog.list(" REPO-101 ").map { it.installationId })
    }

    @Test
    fun retriesOnceAfterUnauthorizedThenSignsOut() {
        // The double rejects gho_old, so the catalog refreshes once, gets gho_new and succeeds.
        sessions.replaceSession(sessions.currentSession()!!.copy(accessToken = "gho_old"))
        assertEquals(102, catalog.list("").size)
        assertEquals(1, refreshes)

        // Now every token is rejected: after one more refresh the call fails with AUTH_REJECTED
        // and the session is cleared.
        api.validToken = "gho_revoked"
        assertCode("AUTH_REJECTED")
        assertEquals(2, refreshes)
        assertNull(sessions.currentSession())
    }

    @Test
    fun mapsFailedStatusesToErrorCodes() {
        mapOf(403 to "INSTALLATION_FORBIDDEN", 404 to "INSTALLATION_NOT_FOUND", 429 to "RATE_LIMITED", 502 to "GITHUB_UNAVAILABLE")
            .forEach { (status, code) -> api.forcedStatus = status; assertCode(code) }
    }

    @Test
    fun httpTransportsGiveStatusAndBodyForEveryStatus() {
        // Port 0 lets the system pick a free loopback port.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange ->
            val sent = exchange.requestBody.readBytes().decodeToString()
            val (status, body) = when (exchange.requestURI.path) {
                "/user" -> 200 to exchange.requestHeaders.getFirst("Authorization")
                "/token" -> if ("ghr_good" in sent) 200 to """{"access_token":"gho_1","expires_in":1,""" +
                    """"refresh_token":"ghr_1","refresh_token_expires_in":2,"token_type":"bearer"}""" else 400 to "{}"
                else -> 401 to """{"message":"Bad credentials"}"""
            }
            // A length of 0 sends the body chunked, so any length works.
            exchange.sendResponseHeaders(status, 0)
            exchange.responseBody.use { it.write(body.toByteArray()) }
        }
        server.start()
        try {
            val base = "http://${server.address.address.hostAddress}:${server.address.port}"
            val transport = HttpGitHubApiTransport()
            assertEquals(GitHubApiResponse(200, "Bearer t"), transport.get("$base/user", mapOf("Authorization" to "Bearer t")))
            // A 401 comes back as a response with its body, not as an exception.
            assertEquals(GitHubApiResponse(401, """{"message":"Bad credentials"}"""), transport.get("$base/other", emptyMap()))

            val client = GitHubAuthClient(brokerUrl = "$base/token", nowEpochMs = { 0L })
            // With the clock at 0, expiries of 1 and 2 seconds become 1000 and 2000 ms.
            assertEquals(GitHubTokenSet("gho_1", 1_000L, "ghr_1", 2_000L, "bearer"), client.refresh("ghr_good"))
            assertEquals("AUTH_REJECTED", assertThrows(GitHubAuthException::class.java) { client.refresh("ghr_bad") }.code)
        } finally {
            server.stop(0)
        }
    }
}
