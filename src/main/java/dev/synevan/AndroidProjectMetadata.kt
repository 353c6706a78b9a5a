package dev.synevan

/**
 * The toolchain one Android module asks for; null where the module leaves it unset.
 */
data class AndroidProjectMetadata(
    val modulePath: String,
    val compileSdk: Int?,
    val buildToolsVersion: String?,
    val ndkVersion: String?,
    val cmakeVersion: String?,
    val nativeBuildConfigured: Boolean,
)
