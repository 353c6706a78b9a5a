/*
 * Runs a two-step GitHub OAuth sign-in with PKCE. beginAuthorization stores a fresh state and
 * verifier with a timestamp and returns the authorize URL. consumeCallback must come afterwards:
 * it reads that entry once, checks the redirect's origin, age and state, exchanges the code, and
 * passes the tokens to replaceSession. Problems come back as coded Failure values.
 */
package dev.synevan

import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder

class GitHubLoginCoordinator(
    private val pendingStore: PendingGitHubAuthStore,
    private val createPkce: () -> PendingGitHubAuth = { Pkce.create() },
    private val exchange: (code: String, verifier: String) -> GitHubTokenSet,
    private val replaceSession: (GitHubTokenSet) -> Unit,
    private val nowEpochMs: () -> Long = System::currentTimeMillis,
    private val clientId: String = GitHubAuthConfig.clientId,
    private val callbackUrl: String = GitHubAuthConfig.callbackUrl,
) {
    fun beginAuthorization(): String {
        val pending = createPkce()
        pendingStore.write(
            PendingGitHubLogin(
                pending.state,
                pending.verifier,
                nowEpochMs(),
            ),
        )
        // linkedMapOf keeps the parameters in this order in the URL, and each key and value is
        // percent-encoded on its own.
        val query = linkedMapOf(
            "client_id" to clientId,
            "redirect_uri" to callbackUrl,
            "state" to pending.state,
            "code_challenge" to pending.challenge,
            "code_challenge_method" to "S256",
        ).entries.joinToString("&") { (key, value) ->
            "${encode(key)}=${encode(value)}"
        }
        return "https://github.com/login/oauth/authorize?$query"
    }

    fun consumeCallback(url: String): GitHubLoginResult {
        // The entry is cleared right after reading, so every callback, even one that then fails a
        // check, uses it up, and a repeat call returns NO_PENDING_AUTH.
        val pending = pendingStore.read() ?: return GitHubLoginResult.Failure("NO_PENDING_AUTH")
        pendingStore.clear()
        val uri = runCatching { URI(url) }.getOrNull() ?: return GitHubLoginResult.Failure("INVALID_CALLBACK")
        if (uri.scheme != "https" || uri.host != URI(callbackUrl).host || uri.path != "/auth/github/callback") {
            return GitHubLoginResult.Failure("INVALID_CALLBACK")
        }
        // The limit is 600000 ms, so an entry created at 1000 fails once the clock passes 601000.
        if (nowEpochMs() - pending.createdAtEpochMs > PENDING_TTL_MS) {
            return GitHubLoginResult.Failure("AUTH_EXPIRED")
        }
        val query = parseQuery(uri.rawQuery)
        // A missing state parameter gives null, which also fails this comparison.
        if (query["state"] != pending.state) return GitHubLoginResult.Failure("STATE_MISMATCH")
        if (!query["error"].isNullOrBlank()) return GitHubLoginResult.Failure("GITHUB_AUTH_ERROR")
        val code = query["code"]?.takeIf { it.isNotBlank() } ?: return GitHubLoginResult.Failure("MISSING_CODE")
        // GitHubAuthException keeps its own code, and any other exception becomes
        // BROKER_UNAVAILABLE; replaceSession runs only after a successful exchange.
        val token = try {
            exchange(code, pending.verifier)
        } catch (error: GitHubAuthException) {
            return GitHubLoginResult.Failure(error.code)
        } catch (_: Exception) {
            return GitHubLoginResult.Failure("BROKER_UNAVAILABLE")
        }
        replaceSession(token)
        return GitHubLoginResult.Success
    }

    private fun parseQuery(raw: String?): Map<String, String> {
        return raw.orEmpty()
            .split('&')
            .filter { it.isNotBlank() }
            .associate {
                // limit = 2 keeps later '=' in the value, so "a=b=c" gives a to "b=c" and a bare
                // "flag" gets an empty value; for duplicate keys, associate keeps the last.
                val parts = it.split('=', limit = 2)
                decode(parts[0]) to decode(parts.getOrElse(1) { "" })
            }
    }

    // Percent-encodes spaces as %20 instead of the form-encoding '+'.
    private fun encode(value: String): String =
        URLEncoder.encode(value, Charsets.UTF_8).replace("+", "%20")

    private fun decode(value: String): String = URLDecoder.decode(value, Charsets.UTF_8)

    companion object {
        private const val PENDING_TTL_MS = 10 * 60 * 1000L
    }
}
