/*
 * Wraps a Java launcher: the real binary is renamed to java.real beside it, and a shell script
 * takes its place. The script sets LD_PRELOAD to the given library and execs java.real with
 * java.io.tmpdir set to tempDir, forwarding every argument.
 */
package dev.synevan

import java.io.File

object JvmLauncher {

    fun install(javaBinary: File, preloadLibrary: File, tempDir: File) {
        if (!preloadLibrary.isFile) {
            throw IllegalStateException("JVM preload library missing: ${preloadLibrary.absolutePath}")
        }
        val real = File(javaBinary.parentFile, "java.real")
        // If java.real already exists, the rename is skipped, so a repeat install rewrites the
        // wrapper instead of wrapping it.
        if (!real.exists()) {
            if (!javaBinary.isFile) {
                throw IllegalStateException("Java launcher missing: ${javaBinary.absolutePath}")
            }
            if (!javaBinary.renameTo(real)) {
                throw IllegalStateException("Could not preserve Java launcher as ${real.absolutePath}")
            }
        }
        // mkdirs returns false for an existing directory, hence the isDirectory check.
        if (!tempDir.mkdirs() && !tempDir.isDirectory) {
            throw IllegalStateException("Could not create JVM temp dir: ${tempDir.absolutePath}")
        }
        // The tmpdir option precedes the caller's arguments; quoted "$@" keeps each argument
        // intact.
        javaBinary.writeText(
            "#!/system/bin/sh\n" +
                "export LD_PRELOAD=${shellQuote(preloadLibrary.absolutePath)}\n" +
                "exec ${shellQuote(real.absolutePath)} " +
                "-Djava.io.tmpdir=${shellQuote(tempDir.absolutePath)} \"$@\"\n",
        )
        // ownerOnly false makes the wrapper executable for every user.
        if (!javaBinary.setExecutable(true, false)) {
            throw IllegalStateException("Could not make Java wrapper executable")
        }
    }

    /**
     * Each embedded quote closes, escapes and reopens: a'b becomes 'a'\''b'.
     */
    private fun shellQuote(value: String): String =
        "'" + value.replace("'", "'\\''") + "'"
}
