/*
 * Repairs a sqlite-jdbc native-load failure on Linux arm64 by extracting the Android aarch64
 * library from a sqlite-jdbc jar in the Gradle module cache. prepareForFailure checks the build
 * output first, then resolves a version, finds the cached jar and extracts the library into a
 * per-version directory under the target root. A null result means the output did not match or no
 * usable jar was found.
 */
package dev.synevan

import java.io.File
import java.io.IOException
import java.util.jar.JarFile

class SqliteJdbcAndroidNativeSupport {
  @Throws(IOException::class)
  fun prepareForFailure(
    output: String,
    gradleHome: File,
    targetRoot: File,
  ): File? {
    return prepareForFailure(output, listOf(gradleHome), targetRoot)
  }

  @Throws(IOException::class)
  fun prepareForFailure(
    output: String,
    gradleHomes: List<File>,
    targetRoot: File,
  ): File? {
    if (!isLinuxArm64SqliteFailure(output)) {
      return null
    }
    val cached = findSqliteJars(gradleHomes)
    // Without a version in the output, only an unambiguous cached version is used.
    val requestedVersion = VERSION.find(output)?.groupValues?.get(1)
    val version = requestedVersion ?: cached
      .map { it.first }
      .distinct()
      .singleOrNull() ?: return null
    // A version named in the output but absent from the cache yields null; when several Gradle
    // homes hold it, the home listed first wins.
    val jar = cached.firstOrNull { it.first == version }?.second ?: return null
    val nativeDir = File(targetRoot, version)
    val library = File(nativeDir, LIB_NAME)
    // An existing library is reused without extracting it again.
    if (!library.exists()) {
      extractAndroidNative(jar, library)
    }
    return nativeDir
  }

  /**
   * The match ignores case and needs both an aarch64 Linux marker and a mention of sqlite or
   * "native library found".
   */
  private fun isLinuxArm64SqliteFailure(output: String): Boolean {
    val lower = output.lowercase()
    val linuxArm64 =
      lower.contains("linux/aarch64") ||
        (lower.contains("os.name=linux") && lower.contains("os.arch=aarch64"))
    return linuxArm64 && (lower.contains("sqlite") || lower.contains("native library found"))
  }

  private fun findSqliteJars(gradleHomes: List<File>): List<Pair<String, File>> {
    val seen = HashSet<String>()
    return gradleHomes
      .filter { seen.add(it.absoluteFile.normalize().path) }
      .flatMap { gradleHome ->
      val root = File(gradleHome, "caches/modules-2/files-2.1/org.xerial/sqlite-jdbc")
      // A missing cache directory lists as null, which becomes an empty list.
      root.listFiles().orEmpty()
        .filter { it.isDirectory }
        .mapNotNull { versionDir ->
          versionDir.walkTopDown()
            .firstOrNull { it.isFile && it.name == "sqlite-jdbc-${versionDir.name}.jar" }
            ?.let { versionDir.name to it }
        }
    }
  }

  @Throws(IOException::class)
  private fun extractAndroidNative(jarFile: File, target: File) {
    target.parentFile?.mkdirs()
    JarFile(jarFile).use { jar ->
      val entry =
        jar.getJarEntry(ANDROID_ENTRY)
          ?: throw IllegalStateException("sqlite-jdbc Android arm64 native is missing from ${jarFile.name}")
      jar.getInputStream(entry).use { input ->
        target.outputStream().use(input::copyTo)
      }
    }
    // Makes the file readable by all users; a false result throws IllegalStateException.
    check(target.setReadable(true, false)) { "Could not make sqlite-jdbc native readable" }
  }

  companion object {
    private const val LIB_NAME = "libsqlitejdbc.so"
    private const val ANDROID_ENTRY = "org/sqlite/native/Linux-Android/aarch64/$LIB_NAME"

    private val VERSION = Regex("sqlite-([0-9]+(?:\\.[0-9]+)+)-")
  }
}
