/*
 * Turns a BuildState into the one-line status text the user sees; Output states show their own
 * line, while every other state maps to a fixed string.
 */
package dev.synevan

/** Human-readable status line for a [BuildState]. */
object BuildPhaseLabel {
    /**
     * With no else branch this must cover every BuildState, so a new state needs a case here.
     */
    fun of(state: BuildState): String = when (state) {
        BuildState.Idle -> "Ready"
        BuildState.Cloning -> "Cloning repository"
        BuildState.Preparing -> "Preparing workspace"
        BuildState.Building -> "Building"
        BuildState.FindingApk -> "Verifying APK"
        BuildState.Cancelled -> "Cancelled"
        is BuildState.Output -> state.line
        is BuildState.Success -> "Build finished"
        is BuildState.Failed -> "Build failed"
    }
}
