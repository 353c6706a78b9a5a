/*
 * Repairs a build failure that names a missing runtime requirement by handing that single
 * requirement to the injected provision callback.
 */
package dev.synevan

class RuntimeCapabilityRepairStrategy(
    private val provision: (Collection<RuntimeRequirement>) -> Unit,
) : RepairStrategy {
    override val id = "runtime-capability"

    override fun key(failure: BuildFailure, state: BuildRepairState): String = "$id:${failure.runtimeRequirement}"

    override fun repair(failure: BuildFailure, state: BuildRepairState): RepairOutcome? {
        // Yields null when no requirement is present; otherwise the state is returned unchanged
        // after provisioning.
        val requirement = failure.runtimeRequirement ?: return null
        provision(listOf(requirement))
        return RepairOutcome(state, "Installed missing ${requirement.label}")
    }
}
