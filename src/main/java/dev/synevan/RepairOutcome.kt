/*
 * Pairs an updated BuildRepairState with a message that describes the repair chosen.
 */
package dev.synevan

data class RepairOutcome(
    val state: BuildRepairState,
    val message: String,
)
