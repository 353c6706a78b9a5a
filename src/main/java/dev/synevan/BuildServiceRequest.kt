/*
 * Turns raw intent values into a build request with trimmed, normalized fields.
 */
package dev.synevan

data class BuildServiceRequest(
    val repoUrl: String,
    val gitRef: String?,
    val taskPath: String?,
    val sourceIdentity: String,
) {
    companion object {
        /**
         * A null URL becomes an empty string, a blank ref or task becomes null, and a missing or
         * blank identity becomes "manual".
         */
        fun fromIntentValues(
            url: String?,
            ref: String?,
            task: String?,
            sourceIdentity: String? = null,
        ): BuildServiceRequest = BuildServiceRequest(
            repoUrl = url.orEmpty().trim(),
            gitRef = ref?.trim()?.takeIf(String::isNotEmpty),
            taskPath = task?.trim()?.takeIf(String::isNotEmpty),
            sourceIdentity = sourceIdentity?.trim()?.takeIf(String::isNotEmpty) ?: "manual",
        )
    }
}
