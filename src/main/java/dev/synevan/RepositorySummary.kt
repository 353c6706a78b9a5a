/*
 * Describes one listed repository. source() keeps only the clone URL, with the default branch as
 * the ref.
 */
package dev.synevan

data class RepositorySummary(
    val id: Long,
    val owner: String,
    val name: String,
    val cloneUrl: String,
    val defaultBranch: String,
    val isPrivate: Boolean,
    val installationId: Long,
) {
    fun source(): RepositorySource = RepositorySource(cloneUrl = cloneUrl, defaultRef = defaultBranch)
}
