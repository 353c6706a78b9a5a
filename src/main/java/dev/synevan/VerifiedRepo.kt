package dev.synevan

/**
 * One curated repository entry of the catalog. Pure Kotlin data — no Android
 * references.
 */
data class VerifiedRepo(
    val id: String,
    val displayName: String,
    val owner: String,
    val name: String,
    val url: String,
    val commit: String,
    val tier: Int,
    val expected: String,
    val traits: List<String>,
    val size: String,
    val description: String,
    val buildNote: String,
    val language: String = "",
    val stars: Int? = null,
    val updatedAt: String = "",
) {
    /** Short `owner/name` form. */
    val ownerSlashName: String get() = "$owner/$name"

    /** Human label for the expected build outcome. */
    fun expectedLabel(): String = when (expected) {
        "BUILD" -> "Direct build"
        "BUILD_OR_SELECT" -> "Pick variant"
        else -> "Try build"
    }
}
