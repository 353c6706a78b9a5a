/*
 * Storage for one pending login, where read gives null when none is stored.
 */
package dev.synevan

interface PendingGitHubAuthStore {
    fun read(): PendingGitHubLogin?
    fun write(pending: PendingGitHubLogin)
    fun clear()
}
