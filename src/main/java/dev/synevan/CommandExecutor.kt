/*
 * Runs an external command in a directory and environment, streaming output to a callback; the
 * cancellation members default to no-ops.
 */
package dev.synevan

import java.io.File
import java.io.IOException

interface CommandExecutor {
    fun cancelActive() = Unit
    fun resetCancellation() = Unit
    val isCancellationRequested: Boolean get() = false

    @Throws(IOException::class)
    fun execute(
        command: List<String>,
        cwd: File,
        environment: Map<String, String>,
        onOutput: (String) -> Unit = {}
    ): ProcessResult
}
