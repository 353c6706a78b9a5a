package dev.synevan

class BuildRunPruner(private val paths: RuntimePaths) {
    fun prepareForRun(): Unit = TODO("Build an APK")

    fun prune(): Unit = TODO("Build an APK")
}
