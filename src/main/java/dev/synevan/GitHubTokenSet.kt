/*
 * Holds an access token and a refresh token, each with its own epoch-millisecond expiry.
 */
package dev.synevan

data class GitHubTokenSet(
    val accessToken: String,
    val expiresAtEpochMs: Long,
    val refreshToken: String,
    val refreshExpiresAtEpochMs: Long,
    val tokenType: String,
)
