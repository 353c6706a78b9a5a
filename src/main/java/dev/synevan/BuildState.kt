/*
 * Lists the build states: stage markers, one streamed output line, and end results carrying the
 * APK file or a failure message.
 */
package dev.synevan

import java.io.File

sealed interface BuildState {
    data object Idle : BuildState
    data object Preparing : BuildState
    data object Cloning : BuildState
    data object Building : BuildState
    data object FindingApk : BuildState
    data object Cancelled : BuildState
    data class Output(val line: String) : BuildState
    data class Success(val apk: File) : BuildState
    data class Failed(val message: String) : BuildState
}
