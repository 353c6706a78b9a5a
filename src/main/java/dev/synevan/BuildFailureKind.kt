/*
 * Lists the build failure categories; BuildFailureUi.message maps each of these constants to a
 * title, a next step and a retry flag.
 */
package dev.synevan

enum class BuildFailureKind {
    KOTLIN_OOM,
    GRADLE_OOM,
    SQLITE_NATIVE_MISMATCH,
    CMAKE_FETCHCONTENT_HTTPS,
    MISSING_PLATFORM,
    MISSING_BUILD_TOOLS,
    MISSING_NDK,
    MISSING_CMAKE,
    JDK_INCOMPATIBLE,
    DISK_PRESSURE,
    AUTH_REQUIRED,
    MISSING_CONFIG,
    GIT_METADATA_INVALID,
    SOURCE_COMPILATION,
    NETWORK_TIMEOUT,
    NETWORK_FAILURE,
    UNKNOWN,
}
