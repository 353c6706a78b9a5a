/*
 * Defines one repair step. By default its dedup key combines its id and the failure kind.
 */
package dev.synevan

interface RepairStrategy {
    val id: String

    fun key(failure: BuildFailure, state: BuildRepairState): String =
        "$id:${failure.kind}"

    fun repair(failure: BuildFailure, state: BuildRepairState): RepairOutcome?
}
