/*
 * Takes a snapshot of memory, swap, CPU cores and usable storage. Memory comes from /proc/meminfo
 * when that file exists, otherwise from JVM heap figures with swap reported as 0.
 */
package dev.synevan

import java.io.File

class DeviceResourceProbe(
    private val memInfo: File = File("/proc/meminfo"),
    private val cpuCount: () -> Int = { Runtime.getRuntime().availableProcessors() },
    private val storageRoot: File = File("."),
) {
    fun inspect(): DeviceResources {
        val cores = cpuCount().coerceAtLeast(1)
        // Bytes are divided by 1 MiB and capped at Int.MAX_VALUE before toInt, so large volumes
        // cannot overflow.
        val storageMb = (storageRoot.usableSpace / 0x100000L).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        if (!memInfo.isFile) {
            val runtime = Runtime.getRuntime()
            // Total is the JVM's maximum heap and available is the free part of the current heap.
            return DeviceResources((runtime.maxMemory() / 0x100000L).toInt(), (runtime.freeMemory() / 0x100000L).toInt(), 0, cores, storageMb)
        }
        return parseMemInfo(memInfo.readText(), cores, storageMb)
    }

    companion object {
        fun parseMemInfo(text: String, cpuCores: Int, availableStorageMb: Int = Int.MAX_VALUE): DeviceResources {
            // "MemTotal: 8048576 kB" becomes MemTotal → 7860. Lines without a trailing colon or a
            // numeric value are skipped, and a repeated key keeps its last value.
            val values = buildMap { text.lineSequence().forEach { line -> val p = line.trim().split(Regex("\\s+")); if (p.size >= 2 && p[0].endsWith(':')) p[1].toLongOrNull()?.let { put(p[0].removeSuffix(":"), (it / 1024L).toInt()) } } }
            // MemFree is used when MemAvailable is absent, and missing keys become 0.
            return DeviceResources(values["MemTotal"] ?: 0, values["MemAvailable"] ?: values["MemFree"] ?: 0, values["SwapTotal"] ?: 0, cpuCores.coerceAtLeast(1), availableStorageMb)
        }
    }
}
