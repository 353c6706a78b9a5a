/*
 * Reports which runtime requirements are unmet under the given paths, checking the bootstrap set
 * by default.
 */
package dev.synevan

class RuntimeProbe {
    fun inspect(paths: RuntimePaths, requirements: Collection<RuntimeRequirement> = RuntimeRequirements.bootstrap()): RuntimeStatus {
        // distinct stops a duplicated requirement from listing its label twice, and an empty
        // result makes the status ready.
        val status = requirements.distinct().filterNot { it.isSatisfied(paths) }.map { it.label }

        return RuntimeStatus(status.isEmpty(), status)
    }
}
