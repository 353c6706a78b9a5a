/*
 * Maps raw build output to a BuildFailure by running text checks in one when expression. The first
 * matching branch wins, so branch order decides which kind is reported when several signatures
 * appear together. Substring checks run on a lowercased copy, while the companion regexes run
 * case-insensitively on the original output, so captured versions keep their original text.
 * Branches that capture a version or API level also attach a RuntimeRequirement, and anything
 * unmatched becomes UNKNOWN.
 */
package dev.synevan

class FailureClassifier {
    fun classify(output: String): BuildFailure {
        // Computed once so every substring check below can compare against lowercase literals.
        val lower = output.lowercase()
        return when {
            // All three markers must appear together, so a lone libm.so.6 message does not count
            // as an SQLite native mismatch.
            lower.contains("libm.so.6") &&
                lower.contains("linux/aarch64") &&
                lower.contains("sqlite") -> BuildFailure(BuildFailureKind.SQLITE_NATIVE_MISMATCH, output)

            (lower.contains("protocol \"https\" not supported") || lower.contains("protocol 'https' not supported")) &&
                (lower.contains("-populate") || lower.contains("fetchcontent") || lower.contains("using src=")) -> {
                // Either quote style of the https message is accepted, but it only counts when a
                // CMake fetch marker also appears.
                BuildFailure(BuildFailureKind.CMAKE_FETCHCONTENT_HTTPS, output)
            }
            (lower.contains("outofmemoryerror") || lower.contains("not enough memory to run compilation")) &&
                (lower.contains("kotlin") || lower.contains("compiledebugkotlin") || lower.contains("compilereleasekotlin")) -> {
                // Placed before the generic memory branch so Kotlin-related memory failures get
                // their own kind; other memory errors fall through to GRADLE_OOM.
                BuildFailure(BuildFailureKind.KOTLIN_OOM, output)
            }
            lower.contains("outofmemoryerror") || lower.contains("not enough memory to run compilation") -> {
                BuildFailure(BuildFailureKind.GRADLE_OOM, output)
            }
            lower.contains("no space left on device") ||
                lower.contains("enospc") ||
                lower.contains("insufficient free storage") -> {
                BuildFailure(BuildFailureKind.DISK_PRESSURE, output)
            }
            lower.contains("read timed out") ||
                lower.contains("connect timed out") ||
                lower.contains("connection timed out") ||
                lower.contains("sockettimeoutexception") -> {
                BuildFailure(BuildFailureKind.NETWORK_TIMEOUT, output)
            }
            (COMPILE_KOTLIN_TASK.containsMatchIn(output) &&
                (lower.contains("compilation error") || lower.contains("compilationerrorexception"))) ||
                (COMPILE_JAVA_TASK.containsMatchIn(output) &&
                    (lower.contains("error:") || lower.contains("compilation failed"))) -> {
                // Needs both a failed compile-task header and an error marker for that language.
                // An error: line alone, without a JavaWithJavac task header, does not satisfy the
                // Java half. Source errors are tested before the SDK and runtime branches, so they
                // win.
                BuildFailure(BuildFailureKind.SOURCE_COMPILATION, output)
            }
            // The regex is run once here to test and again on the next line to extract. For "No
            // runtime package for JDK 17" the capture is 17, giving Jdk(17); this comes before the
            // version-free JDK checks, so a stated version is kept.
            JDK_RUNTIME.find(output)?.groupValues?.getOrNull(1)?.toIntOrNull() != null -> {
                val major = requireNotNull(JDK_RUNTIME.find(output)?.groupValues?.getOrNull(1)?.toIntOrNull())
                BuildFailure(
                    BuildFailureKind.JDK_INCOMPATIBLE,
                    output,
                    RuntimeRequirement.Jdk(major),
                )
            }
            // The capture needs a dotted revision: "no runtime package for build tools 34.0.0"
            // yields "34.0.0", while a bare "34" does not match.
            BUILD_TOOLS_RUNTIME.find(output)?.groupValues?.getOrNull(1) != null -> {
                val revision = requireNotNull(BUILD_TOOLS_RUNTIME.find(output)?.groupValues?.getOrNull(1))
                BuildFailure(
                    BuildFailureKind.MISSING_BUILD_TOOLS,
                    output,
                    RuntimeRequirement.BuildTools(revision),
                )
            }
            // JDK signals that name no version land here and carry no RuntimeRequirement.
            lower.contains("could not determine java version from") ||
                lower.contains("unsupported class file major version") ||
                lower.contains("this version of gradle requires jvm version") ||
                (
                    lower.contains("android gradle plugin requires java") &&
                        lower.contains("to run")
                ) -> BuildFailure(BuildFailureKind.JDK_INCOMPATIBLE, output)
            // For "target with hash string 'android-34'" the capture is 34, giving Platform(34).
            PLATFORM.find(output)?.groupValues?.getOrNull(1)?.toIntOrNull() != null -> {
                val level = requireNotNull(PLATFORM.find(output)?.groupValues?.getOrNull(1)?.toIntOrNull())
                BuildFailure(BuildFailureKind.MISSING_PLATFORM, output, RuntimeRequirement.Platform(level))
            }
            BUILD_TOOLS.find(output)?.groupValues?.getOrNull(1) != null -> {
                val revision = requireNotNull(BUILD_TOOLS.find(output)?.groupValues?.getOrNull(1))
                BuildFailure(BuildFailureKind.MISSING_BUILD_TOOLS, output, RuntimeRequirement.BuildTools(revision))
            }
            NDK.find(output)?.groupValues?.getOrNull(1) != null -> {
                val version = requireNotNull(NDK.find(output)?.groupValues?.getOrNull(1))
                BuildFailure(BuildFailureKind.MISSING_NDK, output, RuntimeRequirement.Ndk(version))
            }
            // The quotes are optional: "CMake '3.22.1' was not found" captures 3.22.1.
            CMAKE.find(output)?.groupValues?.getOrNull(1) != null -> {
                val version = requireNotNull(CMAKE.find(output)?.groupValues?.getOrNull(1))
                BuildFailure(BuildFailureKind.MISSING_CMAKE, output, RuntimeRequirement.Cmake(version))
            }
            // Tested after the SDK branches, so output naming both a missing component and an auth
            // error reports the component.
            lower.contains("authentication is required") ||
                lower.contains("not authorized") ||
                lower.contains("unauthorized") ||
                lower.contains("http 401") ||
                lower.contains("http 403") -> BuildFailure(BuildFailureKind.AUTH_REQUIRED, output)
            lower.contains("google-services.json") &&
                (lower.contains("missing") || lower.contains("not found")) -> BuildFailure(BuildFailureKind.MISSING_CONFIG, output)
            lower.contains(".gitmodules") &&
                (lower.contains("missing") || lower.contains("gitlink")) -> BuildFailure(BuildFailureKind.GIT_METADATA_INVALID, output)
            else -> BuildFailure(BuildFailureKind.UNKNOWN, output)
        }
    }

    private companion object {
        val JDK_RUNTIME = Regex(
            pattern = "no runtime package for jdk\\s+(\\d+)",
            option = RegexOption.IGNORE_CASE,
        )
        val BUILD_TOOLS_RUNTIME = Regex(
            pattern = "no runtime package for build tools\\s+([0-9]+(?:\\.[0-9]+)+)",
            option = RegexOption.IGNORE_CASE,
        )
        val PLATFORM = Regex(
            pattern = "(?:target with hash string ['\"]android-|android sdk platform\\s+)(\\d+)",
            option = RegexOption.IGNORE_CASE,
        )
        val BUILD_TOOLS = Regex(
            pattern = "(?:build tools revision|build tools version)\\s+([0-9]+(?:\\.[0-9]+)+)",
            option = RegexOption.IGNORE_CASE,
        )
        val NDK = Regex(
            pattern = "(?:requested version|ndk version)\\s+([0-9]+(?:\\.[0-9]+)+)",
            option = RegexOption.IGNORE_CASE,
        )
        val CMAKE = Regex(
            pattern = "cmake\\s+['\"]?([0-9]+(?:\\.[0-9]+)+)['\"]?\\s+was not found",
            option = RegexOption.IGNORE_CASE,
        )
        /**
         * [^'"]* keeps the match inside one quoted task path, so ':app:compileDebugKotlin'
         * matches.
         */
        val COMPILE_KOTLIN_TASK = Regex(
            pattern = "Execution failed for task ['\"][^'\"]*compile[^'\"]*Kotlin['\"]",
            option = RegexOption.IGNORE_CASE,
        )
        val COMPILE_JAVA_TASK = Regex(
            pattern = "Execution failed for task ['\"][^'\"]*compile[^'\"]*JavaWithJavac['\"]",
            option = RegexOption.IGNORE_CASE,
        )
    }
}
