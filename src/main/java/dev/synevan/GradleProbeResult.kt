package dev.synevan

import java.io.File

/**
 * What one probe of a Gradle root found: its tasks and its Android modules.
 */
data class GradleProbeResult(
    val root: File,
    val tasks: List<GradleTaskInfo>,
    val androidProjects: List<AndroidProjectMetadata>,
)
