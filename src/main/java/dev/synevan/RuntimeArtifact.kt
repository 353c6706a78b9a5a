/*
 * Holds one downloadable runtime package resolved to a local install directory, with optional
 * version and checksum data.
 */
package dev.synevan

import java.io.File

data class RuntimeArtifact(
    val id: String,
    val url: String,
    val format: ArchiveFormat,
    val targetDir: File,
    val compatVersion: String? = null,
    val kind: RuntimePackageKind? = null,
    val version: String? = null,
    val sha256: String? = null,
)
