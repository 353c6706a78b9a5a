/*
 * Describes a failed build by its kind, its output text and an optional runtime requirement.
 */
package dev.synevan

data class BuildFailure(
    val kind: BuildFailureKind,
    val output: String,
    val runtimeRequirement: RuntimeRequirement? = null
)
