/*
 * Unpacks ZIP and xz-compressed tar archives into a target directory and rejects entries whose
 * paths or symlink targets would land outside it. extract creates the target and then picks a
 * reader by format. ZIP always goes through Commons Compress. tar.xz goes to an external tar
 * binary when one is configured and executable, and to the Java reader otherwise. Both Java
 * readers resolve each entry name through safeFile before writing, and they send symlinks through
 * createSafeSymlink. The command runner can be injected; by default it runs the process and fails
 * on a nonzero exit.
 */
package dev.synevan

import java.io.File
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Path
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry
import org.apache.commons.compress.archivers.zip.ZipFile
import org.apache.commons.compress.compressors.xz.XZCompressorInputStream

class ArchiveExtractor(
  private val systemTar: File? = null,
  private val commandRunner: (List<String>) -> Unit = ::runCommand,
) {
  fun extract(
    archive: File,
    format: ArchiveFormat,
    target: File,
  ) {
    target.mkdirs()
    when (format) {
      ArchiveFormat.ZIP -> extractZip(archive, target)
      ArchiveFormat.TAR_XZ ->
        if (systemTar?.canExecute() == true) {
          extractTarXzExternal(archive, target)
        } else {
          extractTarXzJava(archive, target)
        }
    }
  }

  private fun extractTarXzExternal(
    archive: File,
    target: File,
  ) {
    commandRunner(
      listOf(
        requireNotNull(systemTar).absolutePath,
        "-xJf",
        archive.absolutePath,
        "-C",
        target.absolutePath,
        "--restrict",
      ),
    )
  }

  private fun extractZip(
    archive: File,
    target: File,
  ) {
    ZipFile(archive).use { zip ->
      zip.entries.asSequence().forEach { entry ->
        val output = safeFile(target, entry.name)
        // The symlink target is read from the archive alongside the entry; it is only used when
        // the entry is a Unix symlink.
        zip.getInputStream(entry).use { input -> writeZipEntry(input, entry, output, target, zip.getUnixSymlink(entry)) }
      }
    }
  }

  private fun writeZipEntry(
    input: InputStream,
    entry: ZipArchiveEntry,
    output: File,
    target: File,
    linkName: String?,
  ) {
    when {
      entry.isDirectory -> output.mkdirs()
      entry.isUnixSymlink ->
        createSafeSymlink(
          output = output,
          linkName = requireNotNull(linkName) { "ZIP symlink target missing: ${entry.name}" },
          target = target,
        )
      else -> {
        output.parentFile?.mkdirs()
        output.outputStream().use { dst -> input.copyTo(dst) }
        // If any execute bit is set for owner, group or other, the file becomes executable for
        // everyone: mode 0o744 qualifies, 0o644 does not.
        if (entry.unixMode and 0b001_001_001 != 0) {
          output.setExecutable(true, false)
        }
      }
    }
  }

  private fun extractTarXzJava(
    archive: File,
    target: File,
  ) {
    // Entries are read in stream order, so a hard link can only copy a file that was written
    // earlier in the archive.
    TarArchiveInputStream(XZCompressorInputStream(archive.inputStream())).use { tar ->
      generateSequence { tar.nextTarEntry }.forEach { entry ->
        val output = safeFile(target, entry.name)
        writeTarEntry(tar, entry, output, target)
      }
    }
  }

  private fun writeTarEntry(
    input: TarArchiveInputStream,
    entry: TarArchiveEntry,
    output: File,
    target: File,
  ) {
    when {
      entry.isDirectory -> output.mkdirs()
      entry.isSymbolicLink ->
        createSafeSymlink(output = output, linkName = entry.linkName, target = target)
      else -> {
        output.parentFile?.mkdirs()
        output.outputStream().use { dst ->
          // A hard link carries no data: it takes the contents of the earlier entry it names.
          if (entry.isLink) safeFile(target, entry.linkName).inputStream().use { it.copyTo(dst) } else input.copyTo(dst)
        }
        if (entry.mode and 0b001_001_001 != 0) {
          output.setExecutable(true, false)
        }
      }
    }
  }

  private fun safeFile(
    target: File,
    name: String,
  ): File {
    val root = target.canonicalFile
    // Canonicalizing resolves ".." segments and existing symlinks, so an entry "../x" becomes a
    // sibling of the target and fails the check below.
    val output = File(target, name).canonicalFile
    // The separator suffix stops a sibling such as out2 from passing as inside out; the root
    // itself is allowed for entries naming the target directly.
    if (output != root && !output.path.startsWith(root.path + File.separator)) {
      error("Archive entry escapes target: $name")
    }
    return output
  }

  private fun createSafeSymlink(
    output: File,
    linkName: String,
    target: File,
  ) {
    check(!File(linkName).isAbsolute) { "Absolute symlink is not allowed: $linkName" }
    val root = target.canonicalFile.toPath().toAbsolutePath().normalize()
    // The link is resolved against its own directory, as the OS will resolve it: output root/a/b
    // with "../c" gives root/a/c and passes, while "../../x" leaves root and fails.
    val linkTarget = output.toPath().parent.resolve(linkName).normalize().toAbsolutePath()
    if (!linkTarget.startsWith(root)) {
      error("Symlink escapes target: $linkName")
    }
    output.parentFile?.mkdirs()
    // createSymbolicLink fails when the path already exists, so an earlier entry at this path is
    // removed first.
    Files.deleteIfExists(output.toPath())
    // The link stores the relative name as given, not the resolved absolute path.
    Files.createSymbolicLink(output.toPath(), Path.of(linkName))
  }

  companion object {
    private fun runCommand(command: List<String>) {
      val process = ProcessBuilder(command).redirectErrorStream(true).start()
      // Reading all output before waitFor keeps the child from stalling on a full pipe, and the
      // merged stderr puts both streams into the failure message.
      val output = process.inputStream.bufferedReader().use { it.readText() }
      val exit = process.waitFor()
      check(exit == 0) { "Archive extraction failed ($exit): $output" }
    }
  }
}
