package dev.synevan

import java.io.File

/**
 * A folder with Gradle settings and a wrapper; relativePath is "." for the repository root.
 */
data class GradleRootProfile(
    val root: File,
    val relativePath: String,
    val wrapperVersion: String?,
)
