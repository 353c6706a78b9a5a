/*
 * Holds one build run's request, timing, result and phase, and derives whether it has finished and
 * how long it took.
 */
package dev.synevan

data class BuildRunRecord(
    val runId: String,
    val repository: String,
    val requestedRef: String?,
    val selectedTask: String?,
    val startedAt: Long,
    val updatedAt: Long,
    val result: String,
    val phase: BuildPhase,
    val commit: String? = null,
    val artifactPath: String? = null,
) {
    /**
     * Any result string other than "RUNNING" counts as finished.
     */
    val terminal: Boolean
        get() = result != "RUNNING"

    /**
     * Clamped at zero, so startedAt 500 with updatedAt 400 gives 0.
     */
    val durationMs: Long
        get() = (updatedAt - startedAt).coerceAtLeast(0L)
}
