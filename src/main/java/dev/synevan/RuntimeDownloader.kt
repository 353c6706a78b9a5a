/*
 * Downloads a URL into a file, first writing to a ".part" file beside it and, over HTTP, resuming
 * that file with a Range request when it already holds bytes. An optional SHA-256 hex digest is
 * checked both on a reused destination and on the finished part file. The part file is moved onto
 * the destination only after it is complete and verified. Progress is reported as bytes downloaded
 * and a total that is -1 when unknown.
 */
package dev.synevan

import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest

class RuntimeDownloader {
    fun download(
        url: String,
        destination: File,
        onProgress: (downloaded: Long, total: Long) -> Unit = { _, _ -> },
    ): File = download(url, destination, null, onProgress)

    fun download(
        url: String,
        destination: File,
        expectedSha256: String?,
        onProgress: (downloaded: Long, total: Long) -> Unit = { _, _ -> },
    ): File {
        // The digest is lowercased before the check, so uppercase hex is accepted; anything but 64
        // hex characters makes require throw IllegalArgumentException.
        val expected = expectedSha256?.lowercase()?.also {
            require(it.matches(Regex("[0-9a-f]{64}"))) { "Invalid SHA-256 digest" }
        }
        // A nonempty destination is kept if no digest is given or it matches; if it fails the
        // digest it is deleted and fetched again.
        if (destination.isFile && destination.length() > 0L) {
            if (expected == null || sha256(destination) == expected) {
                onProgress(destination.length(), destination.length())
                return destination
            }
            destination.delete()
        } else if (destination.exists()) destination.delete()

        destination.parentFile?.mkdirs()
        val partial = File(destination.parentFile, "${destination.name}.part")
        // An empty or missing part file means starting from offset zero with no Range header.
        val resumeFrom = if (partial.isFile && partial.length() > 0L) partial.length() else 0L
        val connection = URL(url).openConnection().apply {
            connectTimeout = 30_000
            readTimeout = 120_000
            setRequestProperty("User-Agent", "synevan/0.1")
        }
        try {
            var append = false
            var downloaded = 0L
            var total = -1L
            if (connection is HttpURLConnection) {
                connection.instanceFollowRedirects = true
                if (resumeFrom > 0L) connection.setRequestProperty("Range", "bytes=$resumeFrom-")
                connection.connect()
                when (connection.responseCode) {
                    HttpURLConnection.HTTP_OK -> {
                        downloaded = 0L
                        total = connection.contentLengthLong
                    }
                    HttpURLConnection.HTTP_PARTIAL -> {
                        // A 206 reply to a request without a Range header is written over the part
                        // file rather than appended.
                        append = resumeFrom > 0L
                        downloaded = if (append) resumeFrom else 0L
                        // Uses the total after the slash in Content-Range, else content length
                        // plus bytes already on disk; resuming at 1000 with 500 bytes left gives
                        // 1500.
                        total = connection.contentRangeTotal() ?: connection.contentLengthLong
                            .takeIf { it >= 0L }?.plus(downloaded) ?: -1L
                    }
                    // Range not satisfiable: the partial file may already hold the whole download.
                    416 -> {
                        // Without a digest the part file cannot be confirmed as complete, so it is
                        // deleted and the recursive call starts over without a Range header.
                        if (resumeFrom > 0L && expected != null && sha256(partial) == expected) {
                            moveAtomically(partial, destination)
                            onProgress(destination.length(), destination.length())
                            return destination
                        }
                        partial.delete()
                        connection.disconnect()
                        return download(url, destination, expected, onProgress)
                    }
                    else -> error("HTTP ${connection.responseCode}: $url")
                }
            } else {
                // Connections that are not HTTP cannot resume, so any part file is discarded and
                // rewritten from the start.
                if (partial.exists()) partial.delete()
                total = connection.contentLengthLong
            }
            // Reports the resumed offset once before any new bytes arrive.
            if (downloaded > 0L) onProgress(downloaded, total)
            connection.inputStream.use { input ->
                FileOutputStream(partial, append).use { out ->
                    val buffer = ByteArray(8 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        out.write(buffer, 0, read)
                        downloaded += read
                        onProgress(downloaded, total)
                    }
                }
            }
            // On a mismatch the part file is removed, so the next call does not resume from bad
            // data.
            if (expected != null) {
                val actual = sha256(partial)
                if (actual != expected) {
                    partial.delete()
                    error("SHA-256 mismatch for ${destination.name}: expected $expected, got $actual")
                }
            }
            // Until this move, a partial or unverified download never appears at the destination
            // path.
            moveAtomically(partial, destination)
            return destination
        } finally {
            if (connection is HttpURLConnection) connection.disconnect()
        }
    }

    private fun HttpURLConnection.contentRangeTotal(): Long? {
        val header = getHeaderField("Content-Range") ?: return null
        // For "bytes 1000-1499/1500" this yields 1500; a "*" total or a header with no slash
        // yields null.
        return header.substringAfterLast('/', "").toLongOrNull()
    }

    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(8 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Each byte becomes two lowercase hex digits, which matches the lowercased expected
        // digest.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    private fun moveAtomically(source: File, destination: File) {
        try {
            Files.move(
                source.toPath(),
                destination.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
        } catch (error: AtomicMoveNotSupportedException) {
            // Falls back to a plain replacing move when the filesystem cannot move atomically.
            Files.move(
                source.toPath(),
                destination.toPath(),
                StandardCopyOption.REPLACE_EXISTING,
            )
        }
    }
}
