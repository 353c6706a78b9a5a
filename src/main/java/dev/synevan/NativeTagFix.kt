/*
 * Resolves libgit2apk_tagfix.so inside the given native library directory, throwing
 * IllegalStateException instead of returning a missing file.
 */
package dev.synevan

import java.io.File

/** Locates the bundled native JVM tag fix library. */
object NativeTagFix {
    private const val FILE_NAME = "libgit2apk_tagfix.so"

    fun resolve(nativeLibraryDir: String): File {
        val library = File(nativeLibraryDir, FILE_NAME)
        if (!library.isFile) {
            throw IllegalStateException("Native JVM tag fix is missing: ${library.absolutePath}")
        }
        return library
    }
}
