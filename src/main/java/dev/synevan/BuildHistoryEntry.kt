/*
 * Holds one build history row from BuildHistory.read, plus helpers that shorten the repository URL
 * and the commit and format a duration.
 */
package dev.synevan

data class BuildHistoryEntry(
    val fileName: String,
    val repoUrl: String,
    val commit: String,
    val result: String,
    val failureKind: String?,
    val durationMs: Long,
    val modifiedAt: Long,
    val runId: String? = null,
    val artifactPath: String? = null,
    val verifiedSchemes: List<String> = emptyList(),
) {
    val shortName: String
        get() = shortRepoName(repoUrl)

    val shortCommit: String
        get() = commit.take(8)

    companion object {
        fun shortRepoName(url: String): String {
            val cleaned = url.trim().removeSuffix(".git").removeSuffix("/")
            val parts = cleaned.split("/")
            if (parts.size < 2) return cleaned
            return "${parts[parts.size - 2]}/${parts.last()}"
        }

        // Seconds are truncated, so 1999 gives "1s" and 125000 gives "2m 5s". A negative value
        // prints as milliseconds.
        fun formatDuration(ms: Long): String {
            if (ms < 1_000L) return "${ms}ms"
            val s = ms / 1_000
            if (s < 60L) return "${s}s"
            return "${s / 60}m ${s % 60}s"
        }
    }
}
