/*
 * Each prepare call prunes old runs, then moves the acquired repository into a run directory named
 * from a hash of the source id, and creates home, Gradle and temp directories beside it. Because
 * the name is a hash, the same source id always resolves to the same run directory.
 */
package dev.synevan

import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest

/** Prepares per-source build workspaces under a stable directory, pruning old runs first. */
class BuildSandboxManager(
    private val paths: RuntimePaths,
    private val runPruner: BuildRunPruner = BuildRunPruner(paths),
) : BuildWorkspaceFactory {
    override fun prepare(sourceId: String, acquiredRepo: File): BuildWorkspace {
        runPruner.prune()
        val runRoot = File(File(paths.builds, "runs"), sourceId.stableId()).also(File::mkdirs)
        val source = File(runRoot, "source")
        // After this move, acquiredRepo no longer points at the repository; the workspace's source
        // directory holds it.
        move(acquiredRepo, source)
        return BuildWorkspace(
            runRoot = runRoot,
            sourceRoot = source,
            home = File(runRoot, "home").also(File::mkdirs),
            gradleHome = File(runRoot, "gradle").also(File::mkdirs),
            temp = File(runRoot, "tmp").also(File::mkdirs),
        )
    }

    private fun move(source: File, target: File) {
        target.parentFile?.mkdirs()
        try {
            Files.move(source.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE)
        } catch (_: AtomicMoveNotSupportedException) {
            // Without atomic move support, a plain move that replaces an existing target is used.
            Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    }

    /**
     * SHA-256 of the UTF-8 id, cut to its first 12 bytes and written as 24 lowercase hex
     * characters.
     */
    private fun String.stableId(): String = MessageDigest.getInstance("SHA-256")
        .digest(toByteArray(Charsets.UTF_8))
        .take(12)
        .joinToString("") { "%02x".format(it) }
}
