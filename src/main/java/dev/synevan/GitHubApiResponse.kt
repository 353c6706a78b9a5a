/*
 * Pairs an HTTP status code with the response body text.
 */
package dev.synevan

data class GitHubApiResponse(
    val statusCode: Int,
    val body: String,
)
