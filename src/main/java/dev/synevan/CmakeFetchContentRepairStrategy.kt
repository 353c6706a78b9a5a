/*
 * Repairs CMake FetchContent HTTPS failures: when support prepares the failure output under paths,
 * it returns the unchanged state with a retry message, otherwise null.
 */
package dev.synevan

class CmakeFetchContentRepairStrategy(
    private val paths: RuntimePaths,
    private val support: CmakeFetchContentSupport,
) : RepairStrategy {
    override val id = "cmake-fetchcontent-https"
    override fun repair(failure: BuildFailure, state: BuildRepairState): RepairOutcome? {
        if (failure.kind != BuildFailureKind.CMAKE_FETCHCONTENT_HTTPS) return null
        if (!support.prepareForFailure(failure.output, paths)) return null
        return RepairOutcome(state, "Retrying with prefetched CMake FetchContent")
    }
}
