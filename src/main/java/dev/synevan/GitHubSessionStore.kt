/*
 * Persists a single session as encrypted JSON under one preferences key. write tags the JSON with
 * a schema version and stores only the ciphertext. read decrypts and parses it; any exception on
 * that path counts as no session and removes the stored value. from wires Android shared
 * preferences to the Keystore-backed cipher.
 */
package dev.synevan

import android.content.Context
import org.json.JSONObject

class GitHubSessionStore(
    private val preferences: SessionPreferences,
    private val cipher: SessionCipher,
) {
    fun read(): GitHubTokenSet? {
        val encrypted = preferences.get(KEY)
        val session = try {
            val decrypted = cipher.decrypt(encrypted)
            val json = JSONObject(decrypted)
            // A schema version mismatch throws IllegalStateException, which is caught below, so
            // other layouts are discarded rather than migrated.
            check(json.getInt("schemaVersion") == SCHEMA_VERSION) { "unsupported schema" }
            GitHubTokenSet(
                accessToken = json.getString("accessToken"),
                expiresAtEpochMs = json.getLong("expiresAtEpochMs"),
                refreshToken = json.getString("refreshToken"),
                refreshExpiresAtEpochMs = json.getLong("refreshExpiresAtEpochMs"),
                tokenType = json.getString("tokenType"),
            )
        } catch (_: Exception) {
            null
        }
        // Removes an unreadable entry, so the caller sees a signed-out state instead of the same
        // failure on every read.
        if (session == null) clear()
        return session
    }

    fun write(token: GitHubTokenSet) {
        val json = JSONObject()
            .put("schemaVersion", SCHEMA_VERSION)
            .put("accessToken", token.accessToken)
            .put("expiresAtEpochMs", token.expiresAtEpochMs)
            .put("refreshToken", token.refreshToken)
            .put("refreshExpiresAtEpochMs", token.refreshExpiresAtEpochMs)
            .put("tokenType", token.tokenType)
        preferences.put(KEY, cipher.encrypt(json.toString()))
    }

    fun clear() {
        preferences.remove(KEY)
    }

    companion object {
        private const val KEY = "github_session"
        private const val SCHEMA_VERSION = 1

        /**
         * MODE_PRIVATE limits the preferences file to this app.
         */
        fun from(context: Context): GitHubSessionStore = GitHubSessionStore(
            preferences = AndroidSessionPreferences(
                context.getSharedPreferences("github_session_v1", Context.MODE_PRIVATE),
            ),
            cipher = AndroidKeystoreSessionCipher(),
        )
    }
}
