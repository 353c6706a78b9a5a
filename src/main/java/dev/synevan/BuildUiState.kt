/*
 * Immutable snapshot of build status. Defaults describe an idle state with no run, phase,
 * progress, APK or choices.
 */
package dev.synevan

import java.io.File

/**
 * Being a data class, updates go through copy(), which keeps every field not named.
 */
data class BuildUiState(
    val message: String = "Ready",
    val busy: Boolean = false,
    val runId: String? = null,
    val phase: BuildPhase? = null,
    val measuredProgressPercent: Int? = null,
    val apk: File? = null,
    val targetChoices: List<String> = emptyList(),
    val artifactChoices: List<ApkArtifact> = emptyList(),
)
