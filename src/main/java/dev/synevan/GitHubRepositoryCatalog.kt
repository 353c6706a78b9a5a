/*
 * Lists the repositories the signed-in user can reach through their GitHub App installations,
 * using the REST API. It first pages through the installation ids, then pages through each
 * installation's repositories. Results are merged by repository id, filtered by a case-insensitive
 * substring of "owner/name", and sorted. Every request goes through getAuthenticated, which takes
 * a token from GitHubSessionRepository and retries once with a refreshed token after a 401. Auth
 * failures and non-200 statuses are turned into RepositoryCatalogException codes.
 */
package dev.synevan

import org.json.JSONArray
import org.json.JSONObject

internal class GitHubRepositoryCatalog(
    private val sessions: GitHubSessionRepository,
    private val transport: GitHubApiTransport = HttpGitHubApiTransport(),
) : RepositoryCatalog {
    override fun list(query: String): List<RepositorySummary> {
        // The map is keyed by id and filled with putIfAbsent, so a repository reached through two
        // installations appears once and keeps the first installation's id.
        val repositories = linkedMapOf<Long, RepositorySummary>()
        installationIds().forEach { installationId ->
            var page = 1
            // Pages start at 1. With 250 repositories the pages hold 100, 100 and 50, and the 50
            // ends the loop. With exactly 200, a third request returns an empty page, which ends
            // it.
            while (true) {
                val url = "$API/user/installations/$installationId/repositories" +
                    "?per_page=$PAGE_SIZE&page=$page"
                val responseBody = JSONObject(getAuthenticated(url).body)
                // A missing array counts as empty, which also ends paging.
                val items = responseBody.optJSONArray("repositories") ?: JSONArray()
                for (index in 0 until items.length()) {
                    // Entries that parseRepository rejects are skipped, but they still count
                    // toward the page length used to decide whether to stop.
                    parseRepository(items.getJSONObject(index), installationId)?.let { repository ->
                        repositories.putIfAbsent(repository.id, repository)
                    }
                }
                // A short page means there are no further pages.
                if (items.length() < PAGE_SIZE) {
                    break
                }
                page += 1
            }
        }
        // A blank or whitespace-only query keeps every repository. Matching runs against
        // "owner/name", so "acme/ap" matches owner acme with name api.
        val normalizedQuery = query.trim().lowercase()
        return repositories.values
            .asSequence()
            .filter { repository ->
                normalizedQuery.isEmpty() ||
                    "${repository.owner}/${repository.name}".lowercase().contains(normalizedQuery)
            }
            .sortedBy { "${it.owner}/${it.name}".lowercase() }
            .toList()
    }

    /**
     * Pages the installations the same way as list. getLong throws JSONException for an entry
     * without a numeric id, and nothing here catches it.
     */
    private fun installationIds(): List<Long> {
        val result = mutableListOf<Long>()
        var page = 1
        while (true) {
            val url = "$API/user/installations?per_page=$PAGE_SIZE&page=$page"
            val body = JSONObject(getAuthenticated(url).body)
            val installations = body.optJSONArray("installations") ?: JSONArray()
            for (index in 0 until installations.length()) {
                result += installations.getJSONObject(index).getLong("id")
            }
            if (installations.length() < PAGE_SIZE) {
                break
            }
            page += 1
        }
        return result
    }

    private fun getAuthenticated(url: String): GitHubApiResponse {
        // Records the token that was actually sent, so refreshAfterUnauthorized can tell whether
        // another caller has already rotated it.
        var rejectedToken = ""
        var response = try {
            sessions.withValidAccessToken { token ->
                rejectedToken = token
                transport.get(url, headers(token))
            }
        } catch (error: GitHubAuthException) {
            throw RepositoryCatalogException(error.code)
        }
        // Only one retry is made. The refresh rotates only if the stored token is still the
        // rejected one; otherwise the retry uses the newer stored token.
        if (response.statusCode == 401) {
            try {
                sessions.refreshAfterUnauthorized(rejectedToken)
            } catch (error: GitHubAuthException) {
                throw RepositoryCatalogException(error.code)
            }
            response = try {
                sessions.withValidAccessToken { token -> transport.get(url, headers(token)) }
            } catch (error: GitHubAuthException) {
                throw RepositoryCatalogException(error.code)
            }
            // A second 401 clears the stored session, so later calls fail with SIGNED_OUT.
            if (response.statusCode == 401) {
                sessions.logout()
                throw RepositoryCatalogException("AUTH_REJECTED")
            }
        }
        // A 401 never reaches this point, because it either led to a retry or threw above.
        // Statuses such as 500 fall into GITHUB_UNAVAILABLE.
        return when (response.statusCode) {
            200 -> response
            404 -> throw RepositoryCatalogException("INSTALLATION_NOT_FOUND")
            403 -> throw RepositoryCatalogException("INSTALLATION_FORBIDDEN")
            429 -> throw RepositoryCatalogException("RATE_LIMITED")
            else -> throw RepositoryCatalogException("GITHUB_UNAVAILABLE")
        }
    }

    private fun parseRepository(
        item: JSONObject,
        installationId: Long,
    ): RepositorySummary? {
        // optString gives an empty string when the field is missing, so entries without an https
        // clone URL are dropped.
        val cloneUrl = item.optString("clone_url")
        if (!cloneUrl.startsWith("https://")) {
            return null
        }
        val owner = item.optJSONObject("owner")?.optString("login").orEmpty()
        val name = item.optString("name")
        if (owner.isBlank() || name.isBlank()) {
            return null
        }
        // getLong throws if id is missing. The default branch falls back to "main" and private
        // falls back to false.
        return RepositorySummary(
            id = item.getLong("id"),
            owner = owner,
            name = name,
            cloneUrl = cloneUrl,
            defaultBranch = item.optString("default_branch", "main"),
            isPrivate = item.optBoolean("private", false),
            installationId = installationId,
        )
    }

    /**
     * The headers are rebuilt for each request, so the retry carries the refreshed token.
     */
    private fun headers(token: String): Map<String, String> = mapOf(
        "Accept" to "application/vnd.github+json",
        "X-GitHub-Api-Version" to "2026-03-10",
        "Authorization" to "Bearer $token",
    )

    companion object {
        private const val API = "https://api.github.com"
        private const val PAGE_SIZE = 100
    }
}
