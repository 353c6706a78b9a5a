/*
 * Runs one external command at a time with stderr merged into stdout, passing each output line to
 * a callback and also collecting all lines into the returned log. A cancellation flag, shared with
 * cancelActive, is checked before the start, right after the start and after exit, so a cancel
 * that arrives at any of these points ends in BuildCancelledException. Termination finds
 * descendants through procfs or pgrep, kills them with SIGKILL and then destroys the process
 * itself. The flag stays set until resetCancellation, which refuses while a command is still
 * running.
 */
package dev.synevan

import android.system.Os
import android.system.OsConstants
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

class DefaultProcessExecutor : CommandExecutor {
    /**
     * Published so that cancelActive, called from another thread, can reach the running process;
     * it is cleared only by a compareAndSet against that same process.
     */
    private val activeProcess = AtomicReference<Process?>(null)
    private val cancelled = AtomicBoolean(false)
    /**
     * Claimed and released by execute; a second concurrent call throws instead of waiting.
     */
    private val occupied = AtomicBoolean(false)

    override fun execute(
        command: List<String>,
        cwd: File,
        environment: Map<String, String>,
        onOutput: (String) -> Unit,
    ): ProcessResult {
        if (!occupied.compareAndSet(false, true)) {
            throw IllegalStateException("Command executor is already in use")
        }
        var process: Process? = null
        try {
            // A cancel that was never reset fails the call before anything is started.
            if (cancelled.get()) throw BuildCancelledException()
            val builder = ProcessBuilder(command)
                .directory(cwd)
                .redirectErrorStream(true)
            builder.environment().putAll(environment)
            val started = builder.start()
            process = started
            activeProcess.set(started)
            // Covers a cancelActive that ran between start and publishing, when it found no active
            // process to kill.
            if (cancelled.get()) {
                terminateTree(started)
                throw BuildCancelledException()
            }
            val log = StringBuilder()
            // Reads to end of stream, so this blocks until the process closes its output; one
            // merged stream means no second pipe fills up unread.
            started.inputStream.bufferedReader().use { reader ->
                reader.lineSequence().forEach {
                    log.appendLine(it)
                    onOutput(it)
                }
            }
            val exitCode = started.waitFor()
            // A process killed by cancelActive still yields an exit code, but the call reports
            // cancellation instead.
            if (cancelled.get()) throw BuildCancelledException()
            return ProcessResult(exitCode, log.toString())
        } catch (_: InterruptedException) {
            // The interrupt status is restored for callers, and the interrupt counts as a cancel
            // that stays set until reset.
            Thread.currentThread().interrupt()
            cancelled.set(true)
            process?.let(::terminateTree)
            throw BuildCancelledException()
        } finally {
            val finishedProcess = process
            // Any exit path taken while cancelled, including an exception thrown by onOutput,
            // kills the tree once more.
            if (cancelled.get() && finishedProcess != null) terminateTree(finishedProcess)
            if (finishedProcess != null) activeProcess.compareAndSet(finishedProcess, null)
            // Released last, so resetCancellation keeps refusing until cleanup has finished.
            occupied.set(false)
        }
    }

    override fun cancelActive() {
        // The flag is set before the lookup, so execute's checks catch a process that is not yet
        // published.
        cancelled.set(true)
        activeProcess.get()?.let(::terminateTree)
    }

    override fun resetCancellation() {
        if (occupied.get() || activeProcess.get() != null) {
            throw IllegalStateException("Cannot reset cancellation while a process is active")
        }
        cancelled.set(false)
    }

    override val isCancellationRequested: Boolean get() = cancelled.get()

    private fun terminateTree(process: Process) {
        // A pending interrupt is held back until the end, so the waits below neither fail on it
        // nor clear it.
        val interrupted = Thread.interrupted()
        // Without a pid, no descendants are searched and only the process itself is destroyed.
        val pid = processId(process)
        if (pid != null) {
            // Kill the deepest descendants first so no child gets re-parented and escapes.
            val descendants = descendantPids(pid).asReversed()
            descendants.forEach(::killPid)
            waitUntilGone(descendants)
        }
        runCatching { process.destroy() }
        // Failures are swallowed, and destroyForcibly runs only if the process is still alive
        // after destroy.
        if (runCatching { process.isAlive }.getOrDefault(false)) {
            runCatching { process.destroyForcibly() }
        }
        if (interrupted) Thread.currentThread().interrupt()
    }

    // Uses Process.pid() where available, otherwise the private "pid" field of the platform implementation.
    private fun processId(process: Process): Int? {
        // The return inside runCatching leaves the method directly; if pid() is absent or fails,
        // the code falls through to the field lookup.
        runCatching {
            val method = Process::class.java.getMethod("pid")
            return (method.invoke(process) as Number).toInt()
        }
        return runCatching {
            val field = process.javaClass.getDeclaredField("pid")
            field.isAccessible = true
            (field.get(process) as Number).toInt()
        }.getOrNull()
    }

    private fun descendantPids(pid: Int): List<Int> = buildList { visitDescendants(this, pid) }

    private fun visitDescendants(result: MutableList<Int>, pid: Int) {
        childPids(pid).forEach { child ->
            visitDescendants(result, child)
            result += child
        }
    }

    // Reads the children list from procfs, falling back to pgrep when it is not exposed.
    private fun childPids(pid: Int): List<Int> {
        val fromProcFs = File("/proc/$pid/task/$pid/children")
        if (fromProcFs.isFile) {
            return runCatching {
                // An empty children file splits into one blank token, which toIntOrNull drops, so
                // the result is an empty list.
                fromProcFs.readText().trim().split(Regex("\\s+")).mapNotNull(String::toIntOrNull)
            }.getOrDefault(emptyList())
        }
        return runCatching {
            // pgrep prints one child pid per line, and a failed start yields an empty list.
            val process = ProcessBuilder("pgrep", "-P", pid.toString()).start()
            val children = process.inputStream.bufferedReader().useLines { lines ->
                lines.mapNotNull { it.trim().toIntOrNull() }.toList()
            }
            process.waitFor()
            children
        }.getOrDefault(emptyList())
    }

    private fun waitUntilGone(pids: List<Int>) {
        // Polls at most 25 times, 20 ms apart (about 500 ms), then continues whether or not the
        // pids are gone.
        repeat(25) {
            if (pids.none { isPidAlive(it) }) return
            runCatching { Thread.sleep(20) }
        }
    }

    private fun isPidAlive(pid: Int): Boolean =
        runCatching {
            // Signal 0 only tests whether the pid exists. Os.kill throws if the pid is gone or
            // cannot be signalled, and the shell kill -0 then decides.
            Os.kill(pid, 0)
            true
        }.recoverCatching {
            ProcessBuilder("kill", "-0", pid.toString()).start().waitFor() == 0
        }.getOrDefault(false)

    private fun killPid(pid: Int) {
        // SIGKILL goes through Os first, with the kill -9 command as a fallback; errors are
        // ignored.
        val killedByOs = runCatching { Os.kill(pid, OsConstants.SIGKILL) }.isSuccess
        if (!killedByOs) {
            runCatching { ProcessBuilder("kill", "-9", pid.toString()).start().waitFor() }
        }
    }
}
