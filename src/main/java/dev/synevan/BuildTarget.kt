/*
 * Holds one variant assemble task found under a Gradle root, with its ranking score.
 */
package dev.synevan

import java.io.File

data class BuildTarget(
    val root: File,
    val taskPath: String,
    val modulePath: String,
    val variant: String,
    val score: Int
)
