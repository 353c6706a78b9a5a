/*
 * Installs only the runtime requirements that are not yet present. Duplicates are dropped,
 * satisfied ones are filtered out, and the rest are resolved through RuntimeCatalog for the host
 * ABI and passed to an install function. By default that function runs a RuntimeInstaller whose
 * probe checks against those same missing requirements.
 */
package dev.synevan

class RuntimeProvisioner(
    private val paths: RuntimePaths,
    private val index: RuntimePackageIndex,
    private val hostAbi: String,
    private val installArtifacts: (
        List<RuntimeArtifact>,
        Collection<RuntimeRequirement>,
        (RuntimeInstallState) -> Unit
    ) -> Unit = { artifacts, requirements, onState ->
        RuntimeInstaller(
            paths = paths,
            artifacts = artifacts,
            probe = { probePaths -> RuntimeProbe().inspect(probePaths, requirements) }
        ).install(onState)
    }
) {
    fun ensure(
        requirements: Collection<RuntimeRequirement>,
        onState: (RuntimeInstallState) -> Unit = {}
    ) {
        val wanted = requirements.distinct()
        val missing = wanted.filterNot { it.isSatisfied(paths) }
        // When nothing is missing, Ready is reported at once and no catalog lookup or install
        // happens.
        if (missing.isEmpty()) {
            onState(RuntimeInstallState.Ready)
            return
        }

        val resolved = RuntimeCatalog.resolve(
            index = index,
            paths = paths,
            hostAbi = hostAbi,
            requirements = missing
        )
        installArtifacts(resolved, missing, onState)
    }
}
