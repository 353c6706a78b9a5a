/*
 * Models each runtime piece a build may need as a requirement mapped to one marker file under
 * RuntimePaths, and by default a requirement counts as satisfied when that file exists. BuildTools
 * relaxes this to accept any compatible installed version. Jdk instead reads the release file and
 * compares its major version.
 */
package dev.synevan

import java.io.File

sealed interface RuntimeRequirement {
    val label: String

    /**
     * This is the default check, and subtypes override it when the file existing is not enough on
     * its own.
     */
    fun isSatisfied(paths: RuntimePaths): Boolean = resolve(paths).exists()

    fun resolve(paths: RuntimePaths): File

    data object JdkHost : RuntimeRequirement {
        override val label: String = "Host JDK"

        override fun resolve(paths: RuntimePaths): File = paths.javaBinary
    }

    data object AndroidSdk : RuntimeRequirement {
        override val label: String = "Android SDK"

        override fun resolve(paths: RuntimePaths): File = paths.androidSdk
    }

    data object Aapt2Host : RuntimeRequirement {
        override val label: String = "Android-host aapt2"

        override fun resolve(paths: RuntimePaths): File = paths.aapt2
    }

    /**
     * Satisfied when android.jar exists, e.g. api 34 checks platforms/android-34/android.jar under
     * the SDK.
     */
    data class Platform(val api: Int) : RuntimeRequirement {
        override val label: String = "Android platform $api"

        override fun resolve(paths: RuntimePaths): File =
            File(paths.androidSdk, "platforms/android-$api/android.jar")
    }

    data class BuildTools(val version: String) : RuntimeRequirement {
        override val label: String = "Build Tools $version"

        override fun resolve(paths: RuntimePaths): File =
            File(paths.androidSdk, "build-tools/$version/aapt2")

        /**
         * If the exact version's aapt2 is absent and the build-tools directory is missing,
         * listFiles returns null, which is treated as empty, so the check is false.
         */
        override fun isSatisfied(paths: RuntimePaths): Boolean {
            if (resolve(paths).exists()) return true
            // Otherwise accept any installed build-tools version compatible with the requested one.
            return File(paths.androidSdk, "build-tools")
                .listFiles()
                .orEmpty()
                .any { directory ->
                    directory.isDirectory &&
                        BuildToolsCompatibility.isCompatible(version, directory.name) &&
                        File(directory, "aapt2").exists()
                }
        }
    }

    /**
     * An installed NDK is recognised by its source.properties file under ndk/<version>.
     */
    data class Ndk(val version: String) : RuntimeRequirement {
        override val label: String = "NDK $version"

        override fun resolve(paths: RuntimePaths): File =
            File(paths.androidSdk, "ndk/$version/source.properties")
    }

    data class Cmake(val version: String) : RuntimeRequirement {
        override val label: String = "CMake $version"

        override fun resolve(paths: RuntimePaths): File =
            File(paths.androidSdk, "cmake/$version/bin/cmake")
    }

    data class Jdk(val version: Int) : RuntimeRequirement {
        override val label: String = "JDK $version"

        override fun resolve(paths: RuntimePaths): File = File(paths.javaHome, "release")

        override fun isSatisfied(paths: RuntimePaths): Boolean {
            val release = resolve(paths)
            if (!release.isFile) return false
            // An unreadable release file, or one with no quoted JAVA_VERSION line, counts as
            // unsatisfied instead of throwing.
            val content = runCatching { release.readText() }.getOrNull() ?: return false
            val declared = Regex("""(?m)^JAVA_VERSION\s*=\s*"([^"]+)"""")
                .find(content)
                ?.groupValues
                ?.getOrNull(1)
                ?: return false
            // Legacy "1.x" versions carry the major version after the "1." prefix.
            val major = if (declared.startsWith("1.")) {
                // Example: "1.8.0_392" gives 8.
                declared.substringAfter("1.")
                    .takeWhile(Char::isDigit)
                    .toIntOrNull()
            } else {
                // Example: "17.0.9" keeps the leading digits and gives 17. A value that starts
                // with a non-digit gives null, which never equals version.
                declared.takeWhile(Char::isDigit).toIntOrNull()
            }
            return major == version
        }
    }
}
