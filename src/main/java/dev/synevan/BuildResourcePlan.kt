/*
 * Holds heap sizes and worker count for one build attempt, plus the ceilings that later heap
 * increases must not pass.
 */
package dev.synevan

data class BuildResourcePlan(
    val gradleHeapMb: Int,
    val kotlinHeapMb: Int,
    val maxWorkers: Int,
    val maxGradleHeapMb: Int,
    val maxKotlinHeapMb: Int,
) {
    /**
     * Metaspace is fixed at 384 MB here; only the heap size changes between attempts.
     */
    val gradleJvmArgs: String
        get() = "-Xmx${gradleHeapMb}m -XX:MaxMetaspaceSize=384m -Dfile.encoding=UTF-8"

    val kotlinJvmArgs: String
        get() = "-Xmx${kotlinHeapMb}m -XX:MaxMetaspaceSize=384m"
}
