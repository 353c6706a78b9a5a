/*
 * Names a clone URL and an optional default ref, which is null when unspecified.
 */
package dev.synevan

data class RepositorySource(
    val cloneUrl: String,
    val defaultRef: String? = null,
)
