/*
 * Holds the GitHub home screen as exactly one of: loading, signed out, needing installation for an
 * account, an error with sign-in flag, or ready.
 */
package dev.synevan

sealed interface GitHubHomeState {
    data object Loading : GitHubHomeState
    data object SignedOut : GitHubHomeState
    data class NeedsInstallation(val account: String) : GitHubHomeState
    data class Error(val message: String, val signedIn: Boolean) : GitHubHomeState
    data class Ready(
        val account: String,
        val repositories: List<RepositorySummary>,
        val selected: RepositorySummary?,
    ) : GitHubHomeState
}
