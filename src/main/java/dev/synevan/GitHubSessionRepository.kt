/*
 * Keeps the signed-in GitHub session in GitHubSessionStore and hands out access tokens, renewing
 * them through the injected refresh function. Plain reads take no lock, while writes, clears and
 * rotations run under refreshLock. validSession re-reads the store inside the lock, so threads
 * that all see a nearly expired token cause one rotation. The clock is injectable.
 */
package dev.synevan

class GitHubSessionRepository(
    private val store: GitHubSessionStore,
    private val refresh: (String) -> GitHubTokenSet,
    private val nowEpochMs: () -> Long = System::currentTimeMillis,
) {
    fun currentSession(): GitHubTokenSet? = store.read()

    fun replaceSession(session: GitHubTokenSet) {
        synchronized(refreshLock) {
            store.write(session)
        }
    }

    fun logout() {
        synchronized(refreshLock) {
            store.clear()
        }
    }

    /**
     * The block runs outside the lock, so another thread may rotate the token while the block uses
     * it.
     */
    fun <T> withValidAccessToken(block: (accessToken: String) -> T): T =
        block(validSession().accessToken)

    /**
     * If the stored token differs from the rejected one, another caller has already rotated it,
     * and the current session is returned without a refresh.
     */
    fun refreshAfterUnauthorized(rejectedAccessToken: String): GitHubTokenSet = synchronized(refreshLock) {
        val current = store.read() ?: throw GitHubAuthException("SIGNED_OUT")
        if (current.accessToken != rejectedAccessToken) {
            current
        } else {
            rotate(current, nowEpochMs())
        }
    }

    private fun validSession(): GitHubTokenSet {
        val current = store.read() ?: throw GitHubAuthException("SIGNED_OUT")
        // This is the fast path, taken without the lock while the token is fresh.
        if (!needsRefresh(current, nowEpochMs())) {
            return current
        }
        return synchronized(refreshLock) {
            val latest = store.read() ?: throw GitHubAuthException("SIGNED_OUT")
            val now = nowEpochMs()
            if (!needsRefresh(latest, now)) {
                latest
            } else {
                rotate(latest, now)
            }
        }
    }

    private fun rotate(latest: GitHubTokenSet, now: Long): GitHubTokenSet {
        // An expired refresh token clears the session and throws SESSION_EXPIRED instead of
        // calling refresh.
        if (latest.refreshExpiresAtEpochMs <= now) {
            store.clear()
            throw GitHubAuthException("SESSION_EXPIRED")
        }
        val rotated = try {
            refresh(latest.refreshToken)
        } catch (error: GitHubAuthException) {
            // Only AUTH_REJECTED clears the session. Other failures leave it stored so a later
            // call can try again.
            if (error.code == "AUTH_REJECTED") store.clear()
            throw error
        }
        store.write(rotated)
        return rotated
    }

    /**
     * Refreshes within five minutes of expiry. For example, expiry at now + 299_000 gives 299_000
     * <= 300_000, so a refresh happens; an already expired token gives a negative value.
     */
    private fun needsRefresh(session: GitHubTokenSet, now: Long): Boolean =
        session.expiresAtEpochMs - now <= REFRESH_SKEW_MS

    companion object {
        private const val REFRESH_SKEW_MS = 5L * 60L * 1_000L
    }

    /**
     * Shared by every method that writes or clears the store.
     */
    private val refreshLock = Any()
}
