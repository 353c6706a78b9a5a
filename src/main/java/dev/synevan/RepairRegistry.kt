/*
 * Returns the first outcome produced by the strategies, tried in list order. A strategy is skipped
 * when its key has already produced a repair in this registry.
 */
package dev.synevan

class RepairRegistry(private val strategies: List<RepairStrategy>) {
    private val applied = linkedSetOf<String>()

    fun apply(failure: BuildFailure, state: BuildRepairState): RepairOutcome? {
        for (strategy in strategies) {
            val key = strategy.key(failure, state)
            if (key in applied) continue
            val outcome = strategy.repair(failure, state) ?: continue
            // A key is recorded only after a non-null outcome.
            applied += key
            return outcome
        }
        return null
    }
}
