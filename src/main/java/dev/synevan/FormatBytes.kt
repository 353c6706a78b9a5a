/*
 * Formats byte counts as B, KB, MB or GB with one decimal in US number style.
 */
package dev.synevan

import java.util.Locale

object FormatBytes {
    fun format(bytes: Long): String {
        if (bytes < 1_024) return "$bytes B"
        val units = listOf("KB", "MB", "GB")
        var value = bytes / 1_024.0
        var unit = units[0]
        for (next in units.drop(1)) {
            // GB is the largest unit, so values over 1024 GB stay in GB.
            if (value < 1_024) break
            value /= 1_024.0
            unit = next
        }
        return "%.1f %s".format(Locale.US, value, unit)
    }
}
