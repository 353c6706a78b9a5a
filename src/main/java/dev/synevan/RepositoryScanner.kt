/*
 * Walks a repository tree to find Gradle build roots, meaning directories that have a settings
 * script and both wrapper files. The walk starts at the canonical root, goes at most maxDepth
 * levels deep and never enters build-output or tooling folders. Each root found is given a
 * forward-slash path relative to the repository. When its wrapper properties file can be read, the
 * root also gets a Gradle version parsed from the distribution file name. Results are sorted by
 * relative path.
 */
package dev.synevan

import java.io.File

class RepositoryScanner(private val maxDepth: Int = 8) {
    fun scan(repoRoot: File): RepositoryProfile {
        val canonicalRoot = repoRoot.canonicalFile
        val roots = canonicalRoot.walkTopDown()
            .maxDepth(maxDepth)
            .onEnter { dir -> dir == canonicalRoot || dir.name !in EXCLUDED_DIRS }
            .filter { it.isDirectory && isGradleRoot(it) }
            .map { root ->
                GradleRootProfile(
                    root.canonicalFile,
                    relativePath(canonicalRoot, root),
                    wrapperVersion(root),
                )
            }
            .sortedBy { it.relativePath }
            .toList()

        return RepositoryProfile(canonicalRoot, roots)
    }

    private fun isGradleRoot(root: File): Boolean {
        val hasSettings = File(root, "settings.gradle").isFile || File(root, "settings.gradle.kts").isFile
        val wrapperDir = File(root, "gradle/wrapper")
        return hasSettings &&
            File(wrapperDir, "gradle-wrapper.jar").isFile &&
            File(wrapperDir, "gradle-wrapper.properties").isFile
    }

    private fun relativePath(repoRoot: File, root: File): String =
        root.relativeTo(repoRoot).invariantSeparatorsPath.ifEmpty { "." }

    private fun wrapperVersion(root: File): String? {
        val properties = File(root, "gradle/wrapper/gradle-wrapper.properties")
        return runCatching { properties.readText() }
            .getOrNull()
            ?.let { GRADLE_VERSION.find(it)?.groupValues?.get(1) }
    }

    companion object {
        private val EXCLUDED_DIRS = setOf(
            ".git",
            ".gradle",
            ".idea",
            ".worktrees",
            "build",
            "node_modules",
            "out",
            "dist",
        )
        /**
         * Captures the version between "gradle-" and "-bin.zip" or "-all.zip"; for example
         * gradle-8.5-bin.zip yields 8.5.
         */
        private val GRADLE_VERSION = Regex("""gradle-([0-9][A-Za-z0-9.+-]*)-(?:bin|all)\.zip""")
    }
}
