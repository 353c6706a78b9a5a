/*
 * Pairs an integer exit code with an output string as one immutable value.
 */
package dev.synevan

data class ProcessResult(
    val exitCode: Int,
    val output: String,
)
