package dev.synevan

import android.content.SharedPreferences

/**
 * Keeps the pending login while the browser is in front, so it survives the app's process being
 * ended before the callback arrives.
 */
class AndroidPendingGitHubAuthStore(private val preferences: SharedPreferences) : PendingGitHubAuthStore {
    override fun read(): PendingGitHubLogin? {
        val state = preferences.getString(KEY_STATE, null) ?: return null
        val verifier = preferences.getString(KEY_VERIFIER, null) ?: return null
        return PendingGitHubLogin(state, verifier, preferences.getLong(KEY_CREATED_AT, 0L))
    }

    override fun write(pending: PendingGitHubLogin) {
        preferences.edit()
            .putString(KEY_STATE, pending.state)
            .putString(KEY_VERIFIER, pending.verifier)
            .putLong(KEY_CREATED_AT, pending.createdAtEpochMs)
            .apply()
    }

    override fun clear() {
        preferences.edit().remove(KEY_STATE).remove(KEY_VERIFIER).remove(KEY_CREATED_AT).apply()
    }

    companion object {
        private const val KEY_STATE = "pending_state"
        private const val KEY_VERIFIER = "pending_verifier"
        private const val KEY_CREATED_AT = "pending_created_at"
    }
}
