/*
 * Tests GitHub sign-in end to end against an in-memory broker. The login coordinator builds an
 * authorize URL carrying a PKCE challenge and a state. The authorize helper turns that URL into a
 * callback. The auth client then trades the code with BrokerDouble, and the session repository
 * stores the resulting tokens in GitHubSessionStore and later refreshes them through the same
 * client. Every part reads one clock, the mutable now, so a test moves time by adding to it. The
 * double spends each code and refresh token on first use, so a repeated or mismatched request is
 * refused.
 */
package dev.synevan

import android.net.Uri
import dev.synevan.device.AndroidKeyStoreStandIn
import java.security.MessageDigest
import java.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Answers like the broker: a code is good once, for the verifier whose S256 is the code's challenge. */
class BrokerDouble : BrokerTransport {
    /**
     * Maps each issued code to the challenge it was issued for; a code is removed when it is
     * checked.
     */
    val challenges = mutableMapOf<String, String>()
    /**
     * Refresh tokens the double will still accept; each is removed when used, so a refresh always
     * rotates to a new one.
     */
    val refreshTokens = mutableSetOf<String>()
    /**
     * A nonzero value is returned as the HTTP status of every request, with an empty body.
     */
    var failWith = 0
    /**
     * Counter behind the minted tokens: the first success gives gho_1 and ghr_1, the second gho_2
     * and ghr_2.
     */
    private var minted = 0

    override fun post(url: String, body: String): BrokerHttpResponse {
        assertEquals(GitHubAuthConfig.brokerUrl, url)
        val json = JSONObject(body)
        assertEquals(GitHubAuthConfig.clientId, json.getString("client_id"))
        // Checked after the URL and client id but before any grant check, so a failing request
        // spends no code or refresh token.
        if (failWith != 0) return BrokerHttpResponse(failWith, "")
        // The && short-circuits, so a wrong redirect_uri leaves the code unspent.
        val good = when (json.getString("grant_type")) {
            "authorization_code" -> json.getString("redirect_uri") == GitHubAuthConfig.callbackUrl &&
                challenges.remove(json.getString("code")) == s256(json.getString("code_verifier"))
            "refresh_token" -> refreshTokens.remove(json.getString("refresh_token"))
            else -> false
        }
        // Any refused grant answers 400, which the client reports as AUTH_REJECTED.
        if (!good) return BrokerHttpResponse(400, """{"error":"bad_verification_code"}""")
        minted++
        refreshTokens += "ghr_$minted"
        return BrokerHttpResponse(
            200,
            """{"access_token":"gho_$minted","expires_in":28800,"refresh_token":"ghr_$minted",""" +
                """"refresh_token_expires_in":15552000,"token_type":"bearer"}""",
        )
    }

    /**
     * SHA-256 of the verifier's bytes, base64url-encoded without padding, as S256 requires.
     */
    private fun s256(verifier: String) = Base64.getUrlEncoder().withoutPadding()
        .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))
}

@RunWith(RobolectricTestRunner::class)
class GitHubSignInTest {
    private val app = RuntimeEnvironment.getApplication()
    private var now = 1_000_000L
    private val broker = BrokerDouble()
    /**
     * The lambda reads now on every call, so a later now += moves the client's clock too.
     */
    private val client = GitHubAuthClient(broker, nowEpochMs = { now })
    private lateinit var store: GitHubSessionStore
    private lateinit var sessions: GitHubSessionRepository

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.register()
        store = GitHubSessionStore.from(app)
        // The repository refreshes through client::refresh and shares the same clock.
        sessions = GitHubSessionRepository(store, client::refresh) { now }
    }

    private fun coordinator() = GitHubLoginCoordinator(
        pendingStore = AndroidPendingGitHubAuthStore(app.getSharedPreferences("github_pending", 0)),
        exchange = client::exchange,
        replaceSession = sessions::replaceSession,
        nowEpochMs = { now },
    )

    /** Plays GitHub's authorize page: gives a code for the challenge and redirects to the app. */
    private fun authorize(url: String): String {
        val uri = Uri.parse(url)
        assertEquals("S256", uri.getQueryParameter("code_challenge_method"))
        // Issues the fixed code code1 for whatever challenge the coordinator sent, so only its
        // matching verifier can redeem it.
        broker.challenges["code1"] = uri.getQueryParameter("code_challenge")!!
        // Echoes the state unchanged, as the coordinator expects.
        return "${uri.getQueryParameter("redirect_uri")}?code=code1&state=${uri.getQueryParameter("state")}"
    }

    /**
     * Runs the block, expects a GitHubAuthException, and compares its code.
     */
    private fun assertCode(code: String, block: () -> Unit) =
        assertEquals(code, assertThrows(GitHubAuthException::class.java) { block() }.code)

    @Test
    fun signInExchangesCodeAndKeepsSessionEncrypted() {
        val login = coordinator()
        assertEquals(GitHubLoginResult.Success, login.consumeCallback(authorize(login.beginAuthorization())))
        // Expiries are now plus the broker's seconds times 1000: 28800 s gives now + 28_800_000
        // ms.
        val expected = GitHubTokenSet("gho_1", now + 28_800_000L, "ghr_1", now + 15_552_000_000L, "bearer")
        assertEquals(expected, GitHubSessionStore.from(app).read())
        // Reads the raw stored values, so the assertion below shows the access token is not kept
        // in plain text.
        val raw = app.getSharedPreferences("github_session_v1", 0).all.values.joinToString()
        assertFalse(raw.contains("gho_1"))
    }

    @Test
    fun refusesMismatchedStateExpiredLoginAndRejectedCode() {
        val login = coordinator()
        // Prefixes x to the state value, so the callback's state no longer matches the pending
        // one.
        val forged = authorize(login.beginAuthorization()).replace("state=", "state=x")
        assertEquals(GitHubLoginResult.Failure("STATE_MISMATCH"), login.consumeCallback(forged))

        val late = authorize(login.beginAuthorization())
        // One millisecond past ten minutes after beginAuthorization is enough for the pending
        // login to count as expired.
        now += 10 * 60 * 1000L + 1
        assertEquals(GitHubLoginResult.Failure("AUTH_EXPIRED"), login.consumeCallback(late))

        val callback = authorize(login.beginAuthorization())
        // Replaces code1's challenge with one from an unrelated verifier, so the broker answers
        // 400 and no session is stored.
        broker.challenges["code1"] = Pkce.create().challenge
        assertEquals(GitHubLoginResult.Failure("AUTH_REJECTED"), login.consumeCallback(callback))
        assertNull(store.read())
    }

    @Test
    fun refreshRotatesNearExpiryAndOnlyRejectionSignsOut() {
        broker.refreshTokens += "ghr_old"
        // With 299_999 ms left the access token counts as near expiry, so the next call refreshes
        // before using it.
        sessions.replaceSession(GitHubTokenSet("gho_old", now + 299_999L, "ghr_old", now + 3_600_000L, "bearer"))
        // The refresh spends ghr_old and mints gho_1 and ghr_1; the rotated refresh token is
        // saved.
        assertEquals("gho_1", sessions.withValidAccessToken { it })
        assertEquals("ghr_1", store.read()!!.refreshToken)

        // Moves the clock to gho_1's expiry. ghr_1 is still valid, so another refresh is needed.
        now += 28_800_000L
        broker.failWith = 503
        // A 503 answer is reported as BROKER_UNAVAILABLE and keeps the stored session.
        assertCode("BROKER_UNAVAILABLE") { sessions.withValidAccessToken { it } }
        assertNotNull(store.read())
        broker.failWith = 401
        // A 401 answer is reported as AUTH_REJECTED and clears the session.
        assertCode("AUTH_REJECTED") { sessions.withValidAccessToken { it } }
        assertNull(store.read())

        sessions.replaceSession(GitHubTokenSet("gho_x", now, "ghr_x", now, "bearer"))
        // The broker would still answer 401, so getting SESSION_EXPIRED instead of AUTH_REJECTED
        // shows the expired refresh token is caught before any broker call.
        assertCode("SESSION_EXPIRED") { sessions.withValidAccessToken { it } }
        assertNull(store.read())
    }

    @Test
    fun credentialsGoOnlyToGitHubOverHttps() {
        val resolver = GitCredentialResolver(sessions)
        // With no session stored, no credentials are given.
        assertNull(resolver.resolve("https://github.com/synevan-samples/private-app.git"))
        sessions.replaceSession(GitHubTokenSet("gho_live", now + 3_600_000L, "ghr_live", now + 7_200_000L, "bearer"))
        val credentials = resolver.resolve("https://github.com/synevan-samples/private-app.git")!!
        assertEquals("x-access-token", credentials.username)
        // redact replaces the token's text with ***.
        assertEquals("***", credentials.redact("gho_live"))
        // Another host and plain http both get null, even with a live session.
        assertNull(resolver.resolve("https://gitlab.com/synevan-samples/private-app.git"))
        assertNull(resolver.resolve("http://github.com/synevan-samples/private-app.git"))
    }
}
