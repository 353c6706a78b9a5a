/*
 * Models each screen state as a closed set: signed out, the repository list, a build in progress,
 * a choice among options, success, and failure.
 */
package dev.synevan

/**
 * [Home.visible] filters the verified repositories by the active trait and
 * the search query.
 */
sealed interface SyneVanUiState {
    data object SignedOut : SyneVanUiState
    data class Home(
        val account: String?,
        val verified: List<VerifiedRepo>,
        val query: String = "",
        val activeTrait: String = ""
    ) : SyneVanUiState {
        fun visible(): List<VerifiedRepo> {
            // A repo passes if any of its traits equals the active trait ignoring case; a blank
            // trait keeps every repo.
            val traitScoped = if (activeTrait.isBlank()) verified else verified.filter { repo -> repo.traits.any { it.equals(activeTrait, ignoreCase = true) } }
            val needle = query.trim().lowercase()
            // The query is trimmed and lowercased, so "  Kot " becomes "kot" and matches any repo
            // whose id, name, owner/name or description contains it.
            if (needle.isEmpty()) return traitScoped
            return traitScoped.filter { repo ->
                repo.id.lowercase().contains(needle) ||
                    repo.displayName.lowercase().contains(needle) ||
                    repo.ownerSlashName.lowercase().contains(needle) ||
                    repo.description.lowercase().contains(needle)
            }
        }
    }
    data class Building(val repoLabel: String, val phase: String, val statusLine: String) : SyneVanUiState
    data class NeedsSelection(val options: List<String>) : SyneVanUiState
    data class Success(val repoLabel: String, val fileName: String) : SyneVanUiState
    data class Failure(val repoLabel: String, val message: FailureUiMessage, val details: String) : SyneVanUiState
}
