/*
 * Finds the highest JDK major version a Gradle project asks for, by reading toolchainVersion from
 * the daemon JVM criteria file and scanning build scripts for jvmToolchain(N) and
 * JavaLanguageVersion.of(N). All matches go into one list, and the largest is returned, or null
 * when nothing matched. The scan skips the listed directory names below root, scripts over 1 MiB
 * and files that fail to read.
 */
package dev.synevan

import java.io.File

class JdkRequirementDetector {

    fun detect(root: File): Int? {
        val values = mutableListOf<Int>()

        val daemonCriteria = File(root, "gradle/gradle-daemon-jvm.properties")
        if (daemonCriteria.isFile) {
            values += extract(daemonCriteria.readText(), DAEMON_VERSION)
        }

        // onEnter prunes ignored directories by name, but root itself is always entered, even if
        // it is named build or out.
        root.walkTopDown()
            .onEnter { directory -> directory == root || directory.name !in IGNORED_DIRECTORIES }
            .filter { file ->
                file.isFile &&
                    file.length() <= MAX_SCRIPT_BYTES &&
                    (file.name.endsWith(".gradle") || file.name.endsWith(".gradle.kts"))
            }
            .forEach { file ->
                val text = runCatching { file.readText() }.getOrNull() ?: return@forEach
                for (pattern in SCRIPT_PATTERNS) values += extract(text, pattern)
            }

        // Versions 17 from the daemon file and 21 from a script give 21.
        return values.maxOrNull()
    }

    /**
     * Digit groups too long for an Int fail toIntOrNull and are dropped rather than throwing.
     */
    private fun extract(text: String, pattern: Regex): List<Int> =
        pattern.findAll(text).mapNotNull { it.groupValues.getOrNull(1)?.toIntOrNull() }.toList()

    private companion object {
        // 1 shl 20 is 1,048,576 bytes.
        const val MAX_SCRIPT_BYTES = 1L shl 20

        private val IGNORED_DIRECTORIES = setOf(
            ".git",
            ".gradle",
            "build",
            "node_modules",
            "out",
            "target",
        )

        // With (?m) the whole line must be the key and a bare integer, so a value such as 21.0
        // yields nothing.
        private val DAEMON_VERSION =
            Regex("""(?m)^\s*toolchainVersion\s*=\s*(\d+)\s*$""")

        private val SCRIPT_PATTERNS = listOf(
            Regex("""jvmToolchain\s*\(\s*(\d+)"""),
            Regex("""JavaLanguageVersion\.of\s*\(\s*(\d+)"""),
        )
    }
}
