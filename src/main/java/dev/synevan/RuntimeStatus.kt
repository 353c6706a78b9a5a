/*
 * Carries whether the runtime is ready, along with the missing items as plain strings.
 */
package dev.synevan

data class RuntimeStatus(
    val ready: Boolean,
    val missing: List<String>
)
