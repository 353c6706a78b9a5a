/*
 * Derives every runtime directory from one files root. from places the runtime tree under "usr"
 * and the SDK, Gradle, project and build folders under "home". aapt2 is derived from androidSdk
 * each time it is read.
 */
package dev.synevan

import java.io.File

data class RuntimePaths(
    val filesRoot: File,
    val runtimeRoot: File,
    val javaHome: File,
    val javaBinary: File,
    val androidSdk: File,
    val gradleHome: File,
    val projects: File,
    val builds: File,
    val temp: File,
) {
    /**
     * Rescans build-tools on each read and keeps only subfolders holding an aapt2 file. If
     * build-tools is absent or not a directory, listFiles gives null, orEmpty turns that into an
     * empty list, and the fallback path is returned.
     */
    val aapt2: File
        get() {
            val buildTools = File(androidSdk, "build-tools")
            val newest = buildTools.listFiles()
                .orEmpty()
                .filter { it.isDirectory && File(it, "aapt2").isFile }
                .maxWithOrNull { left, right -> BuildToolsCompatibility.compareVersions(left.name, right.name) }
            // Without any build-tools that carry aapt2, point at a path that does not exist.
            return newest?.let { File(it, "aapt2") } ?: File(buildTools, ".synevan-missing/aapt2")
        }

    companion object {
        /**
         * For a files root F, the Java binary becomes F/usr/opt/openjdk/bin/java and the SDK
         * becomes F/home/android-sdk.
         */
        fun from(filesRoot: File): RuntimePaths {
            val runtimeRoot = File(filesRoot, "usr")
            val home = File(filesRoot, "home")
            val javaHome = File(runtimeRoot, "opt/openjdk")
            return RuntimePaths(
                filesRoot = filesRoot,
                runtimeRoot = runtimeRoot,
                javaHome = javaHome,
                javaBinary = File(javaHome, "bin/java"),
                androidSdk = File(home, "android-sdk"),
                gradleHome = File(home, ".gradle"),
                projects = File(home, "synevan-projects"),
                builds = File(home, "synevan-builds"),
                temp = File(runtimeRoot, "tmp"),
            )
        }
    }
}
