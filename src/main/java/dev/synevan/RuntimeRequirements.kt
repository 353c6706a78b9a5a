/*
 * Supplies the baseline host JDK, Android SDK and aapt2 requirements that
 * RuntimeRequirementResolver always places first.
 */
package dev.synevan

object RuntimeRequirements {
    fun bootstrap(): List<RuntimeRequirement> = listOf(
        RuntimeRequirement.JdkHost,
        RuntimeRequirement.AndroidSdk,
        RuntimeRequirement.Aapt2Host
    )
}
