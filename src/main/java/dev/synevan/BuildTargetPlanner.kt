/*
 * Turns Gradle probe results into ranked build targets: each probe's tasks are filtered down to
 * variant assemble tasks and scored. The targets are sorted by score, highest first, with root
 * path and then task path breaking ties. The first target is picked automatically only when no
 * other target shares its score.
 */
package dev.synevan

class BuildTargetPlanner {
    fun plan(probes: List<GradleProbeResult>): BuildTargetPlan {
        val candidates = probes
            .flatMap { probe ->
                probe.tasks.mapNotNull { task -> targetFor(probe, task) }
            }
            .sortedWith(
                compareByDescending<BuildTarget> { it.score }
                    .thenBy { it.root.invariantSeparatorsPath }
                    .thenBy { it.taskPath }
            )

        // Only a single best-scoring candidate is chosen automatically.
        val top = candidates.firstOrNull()?.score
        val tied = if (top == null) {
            emptyList()
        } else {
            // Because the list is sorted by descending score, takeWhile collects exactly the
            // entries tied with the first one.
            candidates.takeWhile { it.score == top }
        }
        // singleOrNull gives null both when nothing matched and when two or more targets tie at
        // the top.
        return BuildTargetPlan(
            candidates = candidates,
            automaticTarget = tied.singleOrNull()
        )
    }

    private fun targetFor(probe: GradleProbeResult, task: GradleTaskInfo): BuildTarget? {
        val leafName = task.path.substringAfterLast(':')
        // Only names like assembleDebug pass; the bare assemble task and any other task are
        // dropped.
        if (!leafName.startsWith("assemble") || leafName == "assemble") return null

        val rawVariant = leafName.removePrefix("assemble")
        // Test variants are excluded, for example assembleDebugAndroidTest or
        // assembleReleaseUnitTest.
        if (
            rawVariant.contains("AndroidTest", ignoreCase = true) ||
            rawVariant.contains("UnitTest", ignoreCase = true)
        ) {
            return null
        }

        // For example, :app:assembleFreeDebug gives the variant freeDebug and the module path
        // :app.
        val variant = rawVariant.replaceFirstChar { it.lowercase() }
        val modulePath = modulePath(task.path)
        return BuildTarget(
            root = probe.root,
            taskPath = task.path,
            modulePath = modulePath,
            variant = variant,
            score = score(task.path, variant, modulePath)
        )
    }

    private fun modulePath(taskPath: String): String {
        // A relative path, or a root-level path like :assembleDebug where the last colon is at
        // index 0, maps to the root module ":".
        if (!taskPath.startsWith(':')) return ":"
        val separator = taskPath.lastIndexOf(':')
        return if (separator > 0) taskPath.substring(0, separator) else ":"
    }

    private fun score(taskPath: String, variant: String, modulePath: String): Int {
        val normalized = variant.lowercase()
        // Suffixes are checked first, so benchmarkDebug scores 100 rather than 20. A root-level
        // debug scores 100+20+30=150, while :app release scores 10.
        var value = when {
            normalized.endsWith("debug") -> 100
            normalized.endsWith("release") -> 10
            normalized.contains("benchmark") || normalized.contains("profile") -> 20
            else -> 40
        }
        if (normalized == "debug") value += 20
        if (modulePath == ":") value += 30
        return value
    }
}
