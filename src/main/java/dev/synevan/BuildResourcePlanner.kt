/*
 * Sizes JVM heaps and worker counts for a build from device resources and workload, then raises
 * one heap after an out-of-memory failure. A caller checks storage with requireStartable, builds
 * the first plan with initial, then passes each failed build's output to nextAfterFailure until it
 * returns null. Ceilings are fixed when the first plan is made and carried inside it, so retries
 * never go above them.
 */
package dev.synevan

import java.util.Locale

class BuildResourcePlanner {
    /**
     * Throws IllegalStateException when free storage is below 1920 MB.
     */
    fun requireStartable(resources: DeviceResources) {
        check(resources.availableStorageMb >= MIN_FREE_STORAGE_MB) {
            "Insufficient free storage: ${resources.availableStorageMb} MB available; " +
                    "at least $MIN_FREE_STORAGE_MB MB required"
        }
    }

    fun initial(resources: DeviceResources, workload: BuildWorkload): BuildResourcePlan {
        val (maxGradle, maxKotlin) = ceilings(resources)
        // Example: 3 modules with no native code gives 1024/1024, and a 3 GB device without swap
        // has ceilings of 1280/1536, so both values stay as they are.
        val (gradle, kotlin) = when {
            workload.moduleCount <= 2 && !workload.hasNative -> 768 to 768
            workload.moduleCount <= 8 && !workload.hasNative -> 1024 to 1024
            workload.hasNative && workload.moduleCount <= 4 -> 1024 to 1024
            else -> 1024 to 1280
        }

        // A second worker needs at least 4 GB total and 768 MB free memory, and coerceIn keeps the
        // count between 1 and 2.
        val workers = if (resources.totalMemoryMb >= 4096 && resources.availableMemoryMb >= 768) {
            resources.cpuCores.coerceIn(1, 2)
        } else 1

        return BuildResourcePlan(
            gradleHeapMb = gradle.coerceAtMost(maxGradle),
            kotlinHeapMb = kotlin.coerceAtMost(maxKotlin),
            maxWorkers = workers,
            maxGradleHeapMb = maxGradle,
            maxKotlinHeapMb = maxKotlin,
        )
    }

    /**
     * Returns null when the failure is not out-of-memory or when the chosen heap is already at its
     * ceiling.
     */
    fun nextAfterFailure(current: BuildResourcePlan, output: String): BuildResourcePlan? {
        val lower = output.lowercase(Locale.ROOT)
        val oom = "outofmemoryerror" in lower ||
                "not enough memory to run compilation" in lower
        if (!oom) return null

        // Any mention of kotlin in the output grows the Kotlin heap; otherwise the Gradle heap
        // grows. Example: a Kotlin heap of 1280 with a ceiling of 1536 becomes 1536, and the next
        // out-of-memory failure returns null.
        val kotlin = "kotlin" in lower ||
                "compiledebugkotlin" in lower ||
                "compilereleasekotlin" in lower
        return if (kotlin) {
            if (current.kotlinHeapMb >= current.maxKotlinHeapMb) null
            else current.copy(
                kotlinHeapMb = (current.kotlinHeapMb + STEP_MB).coerceAtMost(current.maxKotlinHeapMb)
            )
        } else {
            if (current.gradleHeapMb >= current.maxGradleHeapMb) null
            else current.copy(
                gradleHeapMb = (current.gradleHeapMb + STEP_MB).coerceAtMost(current.maxGradleHeapMb)
            )
        }
    }

    /**
     * The first value is the Gradle ceiling and the second is the Kotlin ceiling; swap only counts
     * below 4 GB total memory.
     */
    private fun ceilings(resources: DeviceResources): Pair<Int, Int> = when {
        resources.totalMemoryMb >= 6144 -> 2048 to 2048
        resources.totalMemoryMb >= 4096 || resources.swapTotalMb >= 2048 -> 1536 to 1792
        else -> 1280 to 1536
    }

    private companion object {
        const val MIN_FREE_STORAGE_MB = 1_920
        const val ESTIMATED_BUILD_SCRATCH_MB = 1_152
        const val ANDROID_STORAGE_SAFETY_MB = 768
        const val STEP_MB = 256
    }
}
