/*
 * Groups the directories one run uses: root, source, home, Gradle home and temp.
 */
package dev.synevan

import java.io.File

data class BuildWorkspace(
    val runRoot: File,
    val sourceRoot: File,
    val home: File,
    val gradleHome: File,
    val temp: File,
)
