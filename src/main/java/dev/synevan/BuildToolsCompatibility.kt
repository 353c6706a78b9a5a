/*
 * Compares build-tools version strings. Purely numeric major.minor.patch versions compare
 * numerically. A provided version is compatible when it has the same major and minor as the
 * request and an equal or higher patch.
 */
package dev.synevan

internal object BuildToolsCompatibility {
    fun isCompatible(requested: String, provided: String): Boolean {
        if (requested == provided) return true

        // Any version with a suffix or another shape matches only by exact string equality.
        val requestedStable = stableTriplet(requested) ?: return false
        val providedStable = stableTriplet(provided) ?: return false
        return requestedStable.first == providedStable.first &&
            requestedStable.second == providedStable.second &&
            providedStable.third >= requestedStable.third
    }

    fun compareVersions(left: String, right: String): Int {
        val leftStable = stableTriplet(left)
        val rightStable = stableTriplet(right)
        if (leftStable != null && rightStable != null) {
            return compareValuesBy(
                leftStable,
                rightStable,
                { it.first },
                { it.second },
                { it.third }
            )
        }
        // If either side is not numeric, plain string order applies, so "10.0.0-rc1" sorts before
        // "9.0.0".
        return left.compareTo(right)
    }

    // Parses "major.minor.patch" made of digits only; anything else is not a stable version.
    private fun stableTriplet(value: String): Triple<Int, Int, Int>? {
        val parts = value.split('.')
        if (parts.size != 3 || parts.any { it.isEmpty() || !it.all(Char::isDigit) }) {
            return null
        }
        return Triple(parts[0].toInt(), parts[1].toInt(), parts[2].toInt())
    }
}
