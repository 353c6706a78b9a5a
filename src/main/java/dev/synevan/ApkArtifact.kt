package dev.synevan

import java.io.File

/**
 * One APK under a module's build/outputs/apk folder; universal when its name says so.
 */
data class ApkArtifact(
    val file: File,
    val modulePath: String,
    val variantPath: String,
    val universal: Boolean,
)
