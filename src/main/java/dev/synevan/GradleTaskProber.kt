package dev.synevan

import java.io.File
import java.io.IOException

interface GradleTaskProber {
    @Throws(IOException::class)
    fun probe(
        root: File,
        javaHome: File,
        javaBinary: File,
        home: File,
        env: Map<String, String>,
        onOutput: (String) -> Unit = {},
    ): GradleProbeResult
}
