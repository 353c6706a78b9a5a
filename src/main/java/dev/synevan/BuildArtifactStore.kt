/*
 * Copies an already-verified APK into a per-run folder under a storage directory and hashes the
 * copy again before moving it into place. publish checks the run ID, digest format, file, size
 * limit and free space. It then copies the APK to a temp file, verifies it and renames it over any
 * artifact with the same name. sha256 streams a file into a lowercase hex digest.
 */
package dev.synevan

import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.UUID

class BuildArtifactStore(
    private val directory: File,
    private val reserveBytes: Long = 8L shl 20
) {
    fun publish(runId: String, original: File, verifiedSha256: String): File {
        // The UUID round trip lets only canonical lowercase hyphenated IDs through; uppercase IDs
        // parse but still fail this comparison.
        require(UUID.fromString(runId).toString() == runId) { "Invalid build run ID" }
        require(verifiedSha256.matches(Regex("[0-9a-f]{64}"))) { "Invalid APK digest" }
        check(original.isFile && original.extension.equals("apk", true) && original.length() > 0L) {
            "APK artifact not found"
        }
        check(original.length() <= MAX_APK_BYTES) { "APK exceeds artifact storage limit" }
        check(directory.isDirectory || directory.mkdirs()) { "Cannot create artifact storage" }
        // The APK size plus the reserve (8 MiB by default) must be free, so a 100 MiB APK needs
        // 108 MiB usable.
        check(directory.usableSpace >= original.length() + reserveBytes) {
            "Not enough free storage to retain APK artifact"
        }
        val targetFolder = File(directory, runId)
        check(targetFolder.isDirectory || targetFolder.mkdirs()) {
            "Cannot create run artifact directory"
        }
        // Any character other than a letter, digit, dot, underscore or hyphen becomes an
        // underscore, so "my app (1).apk" becomes "my_app__1_.apk".
        val safeName = original.name.replace(Regex("[^A-Za-z0-9._-]"), "_")
        check(safeName.endsWith(".apk", true) && safeName != ".apk") { "Invalid artifact filename" }
        val target = File(targetFolder, safeName)
        // The temp file sits inside the target folder, so the later move stays within one
        // directory.
        val temp = File.createTempFile(".artifact-", ".tmp", targetFolder)
        return try {
            original.inputStream().buffered().use { input -> temp.outputStream().buffered().use(input::copyTo) }
            // The copy is hashed again, so a change to the source after it was verified fails
            // here.
            check(temp.length() == original.length() && sha256(temp) == verifiedSha256) {
                "APK artifact integrity changed during storage"
            }
            try {
                Files.move(
                    temp.toPath(), target.toPath(),
                    StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING
                )
            } catch (_: AtomicMoveNotSupportedException) {
                // This fallback still replaces an existing target, but it is not atomic.
                Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
            target.canonicalFile
        } finally {
            // After a successful move the temp path is gone, so this only removes leftovers from a
            // failed copy or check.
            temp.delete()
        }
    }

    companion object {
        const val MAX_APK_BYTES = 1L shl 30

        fun sha256(file: File): String {
            val digest = MessageDigest.getInstance("SHA-256")
            file.inputStream().buffered().use { stream ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val read = stream.read(buffer)
                    if (read < 0) break
                    digest.update(buffer, 0, read)
                }
            }
            return digest.digest().joinToString("") { "%02x".format(it) }
        }
    }
}
