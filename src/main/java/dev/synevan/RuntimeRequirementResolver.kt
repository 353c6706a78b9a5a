/*
 * Turns Gradle probe results into an ordered requirement list with no duplicates. The bootstrap
 * set comes first, then each Android project's platform and build tools. NDK and CMake are added
 * only when native builds are configured.
 */
package dev.synevan

class RuntimeRequirementResolver {
    fun resolve(probes: Collection<GradleProbeResult>): List<RuntimeRequirement> {
        // A LinkedHashSet keeps first-seen order while equal requirements, such as two projects on
        // the same compileSdk, collapse into one.
        val requirements = linkedSetOf<RuntimeRequirement>()
        requirements += RuntimeRequirements.bootstrap()

        val projects = probes.flatMap { it.androidProjects }
        projects.forEach { project ->
            project.compileSdk?.let { requirements += RuntimeRequirement.Platform(it) }
            project.buildToolsVersion
                ?.takeIf { it.isNotBlank() }
                ?.let { requirements += RuntimeRequirement.BuildTools(it) }
            if (project.nativeBuildConfigured) {
                project.ndkVersion
                    ?.takeIf { it.isNotBlank() }
                    ?.let { requirements += RuntimeRequirement.Ndk(it) }
                project.cmakeVersion
                    ?.takeIf { it.isNotBlank() }
                    ?.let { requirements += RuntimeRequirement.Cmake(it) }
            }
        }

        return requirements.toList()
    }
}
