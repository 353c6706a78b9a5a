package dev.synevan

import java.io.File

class GradleDistributionProvisioner(private val cacheDir: File) {
    fun prepare(root: File): Unit = TODO("Build an APK")
}
