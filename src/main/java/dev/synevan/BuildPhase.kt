package dev.synevan

/**
 * The build's current phase as a finite state, distilled from the streamed
 * status/log messages. The pipeline has four steps; the non-running phases
 * carry no step.
 */
enum class BuildPhase(val label: String, val step: Int?) {
    IDLE("Ready", null),
    /**
     * Steps 1 to 4 feed the "Step n of 4" text built in BuildPhaseMapper.
     */
    CLONING("Cloning repository", 1),
    PREPARING("Preparing build tools", 2),
    BUILDING("Building APK", 3),
    VERIFYING("Verifying APK", 4),
    /**
     * Non-running phases keep step null, so their label has no counter.
     */
    DONE("Build finished", null),
    // A multi-root / multi-module build paused and is waiting on a choice.
    NEEDS_SELECTION("Needs your choice", null),
    FAILED("Build failed", null),
    CANCELLED("Cancelled", null),
}
