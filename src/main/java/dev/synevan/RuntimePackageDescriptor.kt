/*
 * Holds one downloadable runtime package entry; the parser sets nullable fields to null when the
 * index leaves them blank or absent.
 */
package dev.synevan

data class RuntimePackageDescriptor(
    val id: String,
    val kind: RuntimePackageKind,
    val version: String?,
    val hostAbi: String?,
    val url: String,
    val format: ArchiveFormat,
    val target: String,
    val compatVersion: String?,
    val sha256: String? = null,
)
