/*
 * Pending login state and verifier, stamped with creation time in epoch milliseconds.
 */
package dev.synevan

data class PendingGitHubLogin(
    val state: String,
    val verifier: String,
    val createdAtEpochMs: Long,
)
