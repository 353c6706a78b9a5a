package dev.synevan

import java.net.URI

/**
 * Resolves GitHub HTTPS credentials for clone attempts.
 * Returns null for unauthenticated attempts (including expired/missing sessions).
 */
class GitCredentialResolver(private val sessions: GitHubSessionRepository) {
    fun resolve(url: String): GitHttpCredentials? {
        // An unparseable URL, a missing scheme or host, or a host other than github.com over https
        // never receives the token.
        val uri = runCatching { URI(url) }.getOrNull() ?: return null
        if (!uri.scheme.equals("https", ignoreCase = true)) return null
        if (!uri.host.equals("github.com", ignoreCase = true)) return null
        return try {
            sessions.withValidAccessToken { token -> GitHttpCredentials("x-access-token", token) }
        } catch (error: GitHubAuthException) {
            // No usable session: fall back to an unauthenticated attempt.
            when (error.code) {
                "SIGNED_OUT",
                "SESSION_EXPIRED",
                "AUTH_REJECTED" -> null
                else -> throw error
            }
        }
    }
}
