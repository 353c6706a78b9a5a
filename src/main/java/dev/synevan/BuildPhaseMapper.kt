package dev.synevan

/**
 * Maps the orchestrator's streamed status/log messages to a [BuildPhase] and an
 * optional determinate percent, so the build screen can show *which* step is
 * running and a progress bar while toolchain installation, which reports
 * `done/total`, is in flight.
 *
 * The match is on message prefixes; anything unrecognised maps to `null`
 * (no change).
 */
object BuildPhaseMapper {

    /**
     * Branches are tried top to bottom, so a message matching several prefixes takes the first
     * listed phase.
     */
    fun phaseOf(message: String): BuildPhase? = when {
        message.startsWith("Cloning repository") -> BuildPhase.CLONING
        // The trailing space on Installing and Installed means a bare word does not match.
        message.startsWith("Preparing project") ||
            message.startsWith("Preparing tools") ||
            message.startsWith("Installing ") ||
            message.startsWith("Installed ") ||
            message.startsWith("Build tools ready") -> BuildPhase.PREPARING
        message.startsWith("Building APK") -> BuildPhase.BUILDING
        // Both locating the APK and checking its signature count as step 4.
        message.startsWith("Finding APK") || message.startsWith("Verifying APK signature") -> BuildPhase.VERIFYING
        message.startsWith("APK ready") -> BuildPhase.DONE
        message.startsWith("Failed") -> BuildPhase.FAILED
        message.startsWith("Choose a build target") ||
            message.startsWith("Choose an APK artifact") -> BuildPhase.NEEDS_SELECTION
        // A message starting Stopped: counts as cancelled, not failed.
        message.startsWith("Cancelled") || message.startsWith("Cancelling") || message.startsWith("Stopped:") -> BuildPhase.CANCELLED
        // Exact match, so longer text starting with Ready returns null.
        message == "Ready" -> BuildPhase.IDLE
        else -> null
    }

    /**
     * "Step 2 of 4 · Preparing build tools", or just the label for phases
     * without a step.
     */
    fun stepLabel(phase: BuildPhase): String = phase.step
        ?.let { "Step $it of 4 · ${phase.label}" }
        ?: phase.label

    /** `Preparing tools 2/5: Gradle 8.7 45%` → 45; anything else → null. */
    private val toolProgress = Regex("""Preparing tools \d+/\d+: .+ (\d+)%""")

    /** 0–100 for a tool-install progress message, null when indeterminate. */
    fun progressPercent(message: String): Int? = toolProgress.find(message)?.groupValues?.getOrNull(1)
        ?.toIntOrNull()
        ?.coerceIn(0, 100)
}
