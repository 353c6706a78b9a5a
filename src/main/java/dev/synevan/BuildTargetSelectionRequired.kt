/*
 * Raised when several candidate build targets need an explicit choice.
 */
package dev.synevan

class BuildTargetSelectionRequired(
    val candidates: List<BuildTarget>
) : IllegalStateException(
    "Multiple build targets require selection: ${candidates.joinToString { it.taskPath }}"
)
