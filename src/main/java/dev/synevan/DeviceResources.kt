/*
 * Holds memory figures in megabytes and the core count; storage defaults to Int.MAX_VALUE.
 */
package dev.synevan

data class DeviceResources(val totalMemoryMb: Int, val availableMemoryMb: Int, val swapTotalMb: Int, val cpuCores: Int, val availableStorageMb: Int = Int.MAX_VALUE)
