/*
 * Handles Kotlin or Gradle out-of-memory failures by asking the planner for the next resource plan
 * and retrying with that plan.
 */
package dev.synevan

class ResourceRepairStrategy(private val planner: BuildResourcePlanner) : RepairStrategy {
    override val id: String = "resources"

    /**
     * Both heap sizes are part of the key. After a repair the state holds a new plan, so the key
     * changes and the strategy can run again on a later out-of-memory failure.
     */
    override fun key(failure: BuildFailure, state: BuildRepairState): String =
        "$id:${failure.kind}:${state.resourcePlan.gradleHeapMb}:${state.resourcePlan.kotlinHeapMb}"

    override fun repair(failure: BuildFailure, state: BuildRepairState): RepairOutcome? {
        if (failure.kind != BuildFailureKind.KOTLIN_OOM && failure.kind != BuildFailureKind.GRADLE_OOM) {
            return null
        }
        val next = planner.nextAfterFailure(state.resourcePlan, failure.output) ?: return null
        return RepairOutcome(
            state = state.copy(resourcePlan = next),
            message = "Retrying with Gradle ${next.gradleHeapMb} MB, Kotlin ${next.kotlinHeapMb} MB",
        )
    }
}
