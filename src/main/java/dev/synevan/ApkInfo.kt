/*
 * Holds one APK's display details; summary joins package name, version and formatted size.
 */
package dev.synevan

data class ApkInfo(
    val label: String,
    val packageName: String,
    val version: String,
    val sizeBytes: Long,
    val signed: Boolean,
) {
    fun summary(): String = "$packageName · $version · ${FormatBytes.format(sizeBytes)}"
}
