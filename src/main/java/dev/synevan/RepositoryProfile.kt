/*
 * Records a canonical repository root and the Gradle roots found beneath it.
 */
package dev.synevan

import java.io.File

data class RepositoryProfile(
    val repoRoot: File,
    val gradleRoots: List<GradleRootProfile>,
)
