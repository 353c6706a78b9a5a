/*
 * Forwards runtime requirements to an injected installer function, using a do-nothing state
 * callback when the caller passes none.
 */
package dev.synevan

class RuntimeMaintenance(
    private val ensureRuntime: (Collection<RuntimeRequirement>, (RuntimeInstallState) -> Unit) -> Unit,
) {
    fun ensure(
        requirements: Collection<RuntimeRequirement>,
        onState: (RuntimeInstallState) -> Unit = {},
    ) {
        ensureRuntime(requirements, onState)
    }
}
