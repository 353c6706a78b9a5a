/*
 * Holds an icon's directory, name and resource root.
 */
package dev.synevan

internal data class SourceIconReference(
    val directory: String,
    val name: String,
    val resourceRoot: String,
)
