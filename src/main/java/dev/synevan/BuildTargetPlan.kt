/*
 * Pairs the ranked candidate targets with the one picked automatically, or null.
 */
package dev.synevan

data class BuildTargetPlan(
    val candidates: List<BuildTarget>,
    val automaticTarget: BuildTarget?
)
