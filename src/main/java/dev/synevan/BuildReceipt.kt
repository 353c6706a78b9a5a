package dev.synevan

import java.util.UUID

/**
 * A user-facing receipt of what a build did and what it needed: the resolved
 * repo and commit, its Gradle roots, the selected target, the toolchain
 * requirements, the auto-repairs applied, and the artifacts produced.
 */
data class BuildReceipt(
    val repository: String,
    val commit: String,
    val gradleRoots: Int,
    val selectedTarget: String?,
    val requirements: List<String>,
    val repairs: List<String>,
    val artifacts: List<String>,
    val result: BuildReceiptResult,
    /**
     * Coarse failure category, set only when the build did not finish.
     * Null when there is no failure to attribute.
     */
    val failureKind: String? = null,
    /**
     * Wall-clock duration of the build in milliseconds; `0` when it was not
     * measured.
     */
    val durationMs: Long = 0L,
    /** Identifies this run; a random UUID unless given. */
    val runId: String = UUID.randomUUID().toString(),
    val recordedAtMs: Long = System.currentTimeMillis(),
    /**
     * The produced artifact's provenance — its SHA-256 digest, signing-cert
     * SHA-256 prints, and signing schemes. Null/empty when not available.
     */
    val artifactSha256: String? = null,
    val certificateSha256: List<String> = emptyList(),
    val signatureSchemes: List<String> = emptyList(),
    val artifactPath: String? = null,
    val artifactPaths: List<String> = emptyList(),
)
