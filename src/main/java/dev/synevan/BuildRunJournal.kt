package dev.synevan

import java.io.File

class BuildRunJournal(private val dir: File) {
    fun begin(request: BuildServiceRequest): BuildRunRecord = TODO("Build an APK")

    fun stage(runId: String, phase: BuildPhase): Unit = TODO("Build an APK")

    fun finish(runId: String, result: String, commit: String? = null, artifact: File? = null): Unit = TODO("Build an APK")

    fun finishSelection(runId: String, storedApk: File, commit: String?): Unit = TODO("Build an APK")

    fun get(runId: String): BuildRunRecord? = TODO("Build an APK")

    fun all(): List<BuildRunRecord> = TODO("Build an APK")
}
