/*
 * Outcome of consumeCallback: success, or failure with a short error code.
 */
package dev.synevan

sealed class GitHubLoginResult {
    object Success : GitHubLoginResult()
    data class Failure(val code: String) : GitHubLoginResult()
}
