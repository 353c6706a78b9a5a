package dev.synevan

import java.io.File

class GradleProbe(
    private val executor: CommandExecutor,
    private val distributions: GradleDistributionProvisioner? = null,
) : GradleTaskProber {
    override fun probe(
        root: File,
        javaHome: File,
        javaBinary: File,
        home: File,
        env: Map<String, String>,
        onOutput: (String) -> Unit,
    ): GradleProbeResult = TODO("Build an APK")
}
