/*
 * Patches CMake's FetchContent module so it includes a hook script named by the
 * SYNEVAN_CMAKE_FETCHCONTENT_HOOK environment variable. When build output shows a FetchContent
 * download failing because HTTPS is unsupported, it fetches the archive itself, unpacks it with
 * path and symlink checks, and records the source directory in a shared hook file. installBridge
 * must patch the CMake install before any hook settings can take effect.
 */
package dev.synevan

import java.io.File
import java.io.FileInputStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.Locale

import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream

class CmakeFetchContentSupport(
    private val download: (String, File, (Long, Long) -> Unit) -> File = RuntimeDownloader()::download
) {
    /**
     * Calling this again does nothing, because the marker check returns early; a missing module
     * also returns silently, but an unexpected layout fails the check.
     */
    fun installBridge(cmakeRoot: File) {
        // The path is fixed to the cmake-3.22 layout, so other CMake versions are skipped.
        val module = File(cmakeRoot, "share/cmake-3.22/Modules/FetchContent.cmake")
        if (!module.isFile) return
        val text = module.readText()
        if (text.contains(BRIDGE_MARKER)) return
        val needle = "  string(TOUPPER \${contentName} contentNameUpper)\n"
        check(text.contains(needle)) { "Unsupported CMake FetchContent module layout" }
        val bridge = buildString {
            append(needle)
            append("  # $BRIDGE_MARKER\n")
            append("  if(DEFINED ENV{SYNEVAN_CMAKE_FETCHCONTENT_HOOK} AND EXISTS \"\$ENV{SYNEVAN_CMAKE_FETCHCONTENT_HOOK}\")\n")
            append("    include(\"\$ENV{SYNEVAN_CMAKE_FETCHCONTENT_HOOK}\")\n")
            append("  endif()\n")
        }
        // Only the first occurrence is patched. The include follows the line that computes the
        // upper-cased name, so variables the hook sets are in scope for the rest of that function.
        module.writeText(text.replaceFirst(needle, bridge))
    }

    /**
     * Returns false when the output is not a recognised HTTPS failure. Download and extraction
     * errors propagate as exceptions rather than returning false.
     */
    fun prepareForFailure(output: String, paths: RuntimePaths): Boolean {
        val unsupportedHttps = output.contains("Unsupported protocol", ignoreCase = true) ||
            output.contains("Protocol \"https\" not supported", ignoreCase = true)
        if (!unsupportedHttps || !output.contains("https", ignoreCase = true)) return false
        val contentName = CONTENT_REGEX.find(output)?.groupValues?.get(1) ?: return false
        val url = URL_REGEX.find(output)?.value ?: return false
        // For example, "my lib" becomes "my_lib", so the name is safe as a path segment.
        val safeName = contentName.replace(Regex("[^A-Za-z0-9_.-]"), "_")
        val archive = File(paths.temp, "fetchcontent-$safeName${archiveSuffix(url)}")
        val extractRoot = File(paths.builds, "fetchcontent/sources/$safeName")
        paths.temp.mkdirs()
        // Wiping the folder keeps files from an earlier extraction from mixing with this one.
        extractRoot.deleteRecursively()
        extractRoot.mkdirs()
        download(url, archive) { _, _ -> }
        extractArchive(archive, url, extractRoot)
        val source = extractedSourceRoot(extractRoot)
        writeHook(File(paths.builds, "fetchcontent/hook.cmake"), contentName, source)
        archive.delete()
        return true
    }

    /**
     * The query is dropped first, so "x.zip?t=1" counts as a zip.
     */
    private fun extractArchive(archive: File, url: String, target: File) {
        val clean = url.substringBefore('?').lowercase(Locale.ROOT)
        when {
            clean.endsWith(".zip") -> ArchiveExtractor().extract(archive, ArchiveFormat.ZIP, target)
            clean.endsWith(".tar.gz") || clean.endsWith(".tgz") -> extractTarGz(archive, target)
            else -> throw IllegalStateException("Unsupported CMake FetchContent archive: $url")
        }
    }

    private fun extractTarGz(archive: File, target: File) {
        // The tar stream sits at the current entry's data, so copyTo copies only that entry.
        TarArchiveInputStream(GzipCompressorInputStream(FileInputStream(archive))).use { input ->
            generateSequence { input.nextTarEntry }.forEach { entry ->
                val output = safeFile(target, entry.name)
                when {
                    entry.isDirectory -> output.mkdirs()
                    entry.isSymbolicLink -> createSafeSymlink(output, entry.linkName, target)
                    else -> {
                        output.parentFile?.mkdirs()
                        output.outputStream().use(input::copyTo)
                        // If any execute bit (owner, group or other) is set, the file is made
                        // executable for everyone.
                        if (entry.mode and 0b001_001_001 != 0) output.setExecutable(true, false)
                    }
                }
            }
        }
    }

    /**
     * Canonicalising resolves "..", so an entry like "../x" is rejected.
     */
    private fun safeFile(target: File, name: String): File {
        val targetRoot = target.canonicalFile
        val descriptor = File(target, name).canonicalFile
        // The separator suffix stops "/a/target2" from passing as inside "/a/target".
        if (descriptor != targetRoot && !descriptor.path.startsWith(targetRoot.path + File.separator)) {
            throw IllegalStateException("Archive entry escapes target: $name")
        }
        return descriptor
    }

    private fun createSafeSymlink(output: File, linkName: String, target: File) {
        // A relative link target is resolved against the link's parent, so "../../x" from root/a/l
        // escapes and fails.
        check(!File(linkName).isAbsolute) { "Absolute symlink is not allowed: $linkName" }
        val root = target.canonicalFile.toPath().toAbsolutePath().normalize()
        val resolved = output.toPath().parent.resolve(linkName).normalize().toAbsolutePath()
        check(resolved.startsWith(root)) { "Symlink escapes target: $linkName" }
        output.parentFile?.mkdirs()
        Files.deleteIfExists(output.toPath())
        Files.createSymbolicLink(output.toPath(), Path.of(linkName))
    }

    /**
     * A single top-level directory, such as "fmt-1.0/", is unwrapped; otherwise the extraction
     * root itself is used.
     */
    private fun extractedSourceRoot(root: File): File = root.listFiles()
        ?.takeIf { it.size == 1 && it.single().isDirectory }
        ?.single() ?: root

    /**
     * Earlier set lines for other contents are kept, and this content's line is replaced. For
     * "fmt" the written line is set(FETCHCONTENT_SOURCE_DIR_FMT "<path>").
     */
    private fun writeHook(hook: File, contentName: String, source: File) {
        hook.parentFile?.mkdirs()
        val upper = contentName.uppercase(Locale.ROOT)
        val variable = "FETCHCONTENT_SOURCE_DIR_$upper"
        // Backslashes and quotes are escaped so the path survives as a quoted CMake string.
        val escaped = source.absolutePath.replace("\\", "\\\\").replace("\"", "\\\"")
        val line = "set($variable \"$escaped\")"
        val kept = if (hook.isFile) hook.readLines().filterNot { it.startsWith("set($variable ") } else emptyList()
        hook.writeText((kept + line).joinToString(separator = "\n", postfix = "\n"))
    }

    private fun archiveSuffix(url: String): String {
        val clean = url.substringBefore('?').lowercase(Locale.ROOT)
        return when {
            clean.endsWith(".tar.gz") -> ".tar.gz"
            clean.endsWith(".tgz") -> ".tgz"
            clean.endsWith(".zip") -> ".zip"
            else -> ".download"
        }
    }

    companion object {
        private const val BRIDGE_MARKER = "SYNEVAN_FETCHCONTENT_BRIDGE"
        /**
         * Captures the name before "-populate", so "fmt-populate" gives "fmt".
         */
        private val CONTENT_REGEX = Regex("([A-Za-z0-9_.-]+)-populate")
        /**
         * Matches an https URL ending in .tar.gz, .tgz or .zip with an optional query, stopping at
         * whitespace or quotes.
         */
        private val URL_REGEX = Regex("https://[^\\s'\\\"]+(?:\\.tar\\.gz|\\.tgz|\\.zip)(?:\\?[^\\s'\\\"]*)?")
    }
}
