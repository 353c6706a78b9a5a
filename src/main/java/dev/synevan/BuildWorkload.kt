/*
 * Pairs a module count with a flag for whether native code is present.
 */
package dev.synevan

data class BuildWorkload(
    val moduleCount: Int,
    val hasNative: Boolean,
)
