/*
 * Models install progress for runtimes by id: ready, downloading item index of total with byte
 * counts, extracting, or installed.
 */
package dev.synevan

sealed interface RuntimeInstallState {
    data object Ready : RuntimeInstallState

    data class Downloading(
        val id: String,
        val index: Int,
        val total: Int,
        val downloaded: Long = 0L,
        val totalBytes: Long = -1L,
    ) : RuntimeInstallState

    data class Extracting(val id: String) : RuntimeInstallState

    data class Installed(val id: String) : RuntimeInstallState
}
