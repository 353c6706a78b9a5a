/*
 * Turns a runtime package index into concrete artifacts for this host: packages whose host ABI is
 * null or equal to the given one are kept, and each is mapped to an install directory derived from
 * its target name. One resolve overload returns every host-compatible package. The other picks one
 * package per distinct requirement, throws when any requirement has no match, and drops duplicate
 * picks before mapping.
 */
package dev.synevan

import java.io.File

object RuntimeCatalog {
    fun resolve(
        index: RuntimePackageIndex,
        paths: RuntimePaths,
        hostAbi: String,
    ): List<RuntimeArtifact> =
        index.packages
            .filter { it.hostAbi == null || it.hostAbi == hostAbi }
            .map { it.toArtifact(paths) }

    /**
     * Duplicate requirements are removed first, and a descriptor picked for two requirements
     * yields one artifact, for example when Aapt2Host and BuildTools both land on the same
     * build-tools package.
     */
    fun resolve(
        index: RuntimePackageIndex,
        paths: RuntimePaths,
        hostAbi: String,
        requirements: Collection<RuntimeRequirement>,
    ): List<RuntimeArtifact> {
        val candidates = index.packages.filter { it.hostAbi == null || it.hostAbi == hostAbi }
        return requirements.distinct().map { requirement ->
            candidates.filter { it.satisfies(requirement) }
                .let { matches ->
                    // Host tools take the newest match, build tools the oldest compatible one.
                    when (requirement) {
                        // The when has no else for descriptor kinds here; JDK versions and
                        // everything except BuildTools fall to the first match in index order.
                        RuntimeRequirement.JdkHost, RuntimeRequirement.Aapt2Host ->
                            matches.maxWithOrNull(versionOrder)
                        is RuntimeRequirement.BuildTools ->
                            matches.minWithOrNull(versionOrder)
                        else -> matches.firstOrNull()
                    }
                }
                ?: error("No runtime package for ${requirement.label} on $hostAbi")
        }.distinct().map { it.toArtifact(paths) }
    }

    /**
     * Orders descriptors by version through BuildToolsCompatibility, treating a null version as an
     * empty string.
     */
    private val versionOrder = Comparator<RuntimePackageDescriptor> { a, b ->
        BuildToolsCompatibility.compareVersions(a.version.orEmpty(), b.version.orEmpty())
    }

    /**
     * JdkHost, AndroidSdk and Aapt2Host match on kind alone; the other requirements also need a
     * version match, where BuildTools uses the compatibility check and Ndk accepts either the
     * version or compatVersion.
     */
    private fun RuntimePackageDescriptor.satisfies(requirement: RuntimeRequirement): Boolean =
        when (requirement) {
            RuntimeRequirement.JdkHost -> kind == RuntimePackageKind.JDK
            is RuntimeRequirement.Jdk -> kind == RuntimePackageKind.JDK && version == requirement.version.toString()
            RuntimeRequirement.AndroidSdk -> kind == RuntimePackageKind.SDK_BASE
            RuntimeRequirement.Aapt2Host -> kind == RuntimePackageKind.BUILD_TOOLS
            is RuntimeRequirement.Platform -> kind == RuntimePackageKind.PLATFORM && version == requirement.api.toString()
            is RuntimeRequirement.BuildTools -> kind == RuntimePackageKind.BUILD_TOOLS &&
                version?.let { BuildToolsCompatibility.isCompatible(requirement.version, it) } == true
            is RuntimeRequirement.Cmake -> kind == RuntimePackageKind.CMAKE && version == requirement.version
            is RuntimeRequirement.Ndk -> kind == RuntimePackageKind.NDK &&
                (version == requirement.version || compatVersion == requirement.version)
        }

    private fun RuntimePackageDescriptor.toArtifact(paths: RuntimePaths) =
        RuntimeArtifact(
            id = id,
            url = url,
            format = format,
            targetDir = targetDir(target, paths),
            compatVersion = compatVersion,
            kind = kind,
            version = version,
            sha256 = sha256,
        )

    /**
     * Unknown target names throw, which aborts resolution of the whole list rather than skipping
     * that package.
     */
    private fun targetDir(target: String, paths: RuntimePaths): File =
        when (target) {
            "java-home" -> paths.javaHome
            "sdk" -> paths.androidSdk
            "sdk-platforms" -> File(paths.androidSdk, "platforms")
            "sdk-ndk" -> File(paths.androidSdk, "ndk")
            "sdk-cmake" -> File(paths.androidSdk, "cmake")
            "home" -> File(paths.filesRoot, "home")
            else -> error("Unknown runtime package target: $target")
        }
}
