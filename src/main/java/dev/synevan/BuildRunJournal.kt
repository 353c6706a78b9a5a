package dev.synevan

import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID
import org.json.JSONObject

/**
 * One JSON file a run, `run-<runId>.json`, rewritten atomically at each step so that history can
 * show a run that never reached a receipt (cancelled, interrupted, failed before cloning).
 * Calls are synchronized: the service finishes a timed-out run from the main thread while its
 * worker may still be staging.
 */
class BuildRunJournal(private val dir: File) {
    @Synchronized
    fun begin(request: BuildServiceRequest): BuildRunRecord {
        val now = System.currentTimeMillis()
        val record = BuildRunRecord(
            runId = UUID.randomUUID().toString(),
            repository = request.repoUrl,
            requestedRef = request.gitRef,
            selectedTask = request.taskPath,
            startedAt = now,
            updatedAt = now,
            result = "RUNNING",
            phase = BuildPhase.IDLE,
        )
        write(record)
        return record
    }

    /** A run that is unknown or already over is left as it is. */
    @Synchronized
    fun stage(runId: String, phase: BuildPhase) {
        val record = get(runId)?.takeUnless { it.terminal } ?: return
        write(record.copy(phase = phase, updatedAt = System.currentTimeMillis()))
    }

    /** A blank commit (a receipt without one) keeps what the run already holds. */
    @Synchronized
    fun finish(runId: String, result: String, commit: String? = null, artifact: File? = null) {
        val record = get(runId) ?: return
        write(record.copy(
            result = result,
            phase = phaseFor(result),
            updatedAt = System.currentTimeMillis(),
            commit = commit?.takeIf(String::isNotBlank) ?: record.commit,
            artifactPath = artifact?.canonicalPath ?: record.artifactPath,
        ))
    }

    @Synchronized
    fun finishSelection(runId: String, storedApk: File, commit: String?) {
        val record = checkNotNull(get(runId)) { "Build not found" }
        check(record.result == "NEEDS_SELECTION") { "Build is not awaiting an APK choice" }
        finish(runId, "PASS", commit, storedApk)
    }

    /** Only canonical lowercase UUIDs name a file, so an id can't point outside [dir]. */
    @Synchronized
    fun get(runId: String): BuildRunRecord? {
        if (runCatching { UUID.fromString(runId).toString() != runId }.getOrDefault(true)) return null
        return read(File(dir, "run-$runId.json"))
    }

    @Synchronized
    fun all(): List<BuildRunRecord> =
        (dir.listFiles { file -> file.isFile && file.name.startsWith("run-") && file.name.endsWith(".json") }
            ?: emptyArray())
            .mapNotNull(::read)
            .sortedWith(compareByDescending<BuildRunRecord> { it.startedAt }.thenByDescending { it.runId })

    private fun read(file: File): BuildRunRecord? = runCatching {
        val json = JSONObject(file.readText())
        BuildRunRecord(
            runId = json.getString("runId"),
            repository = json.getString("repository"),
            requestedRef = json.optNullable("requestedRef"),
            selectedTask = json.optNullable("selectedTask"),
            startedAt = json.getLong("startedAt"),
            updatedAt = json.getLong("updatedAt"),
            result = json.getString("result"),
            phase = BuildPhase.valueOf(json.getString("phase")),
            commit = json.optNullable("commit"),
            artifactPath = json.optNullable("artifactPath"),
        )
    }.getOrNull()

    private fun JSONObject.optNullable(key: String): String? =
        if (isNull(key)) null else optString(key).takeIf(String::isNotEmpty)

    private fun write(record: BuildRunRecord) {
        check(dir.isDirectory || dir.mkdirs()) { "Unable to create run journal directory" }
        val body = JSONObject()
            .put("schemaVersion", 1)
            .put("runId", record.runId)
            .put("repository", record.repository)
            .put("requestedRef", record.requestedRef ?: JSONObject.NULL)
            .put("selectedTask", record.selectedTask ?: JSONObject.NULL)
            .put("startedAt", record.startedAt)
            .put("updatedAt", record.updatedAt)
            .put("result", record.result)
            .put("phase", record.phase.name)
            .put("commit", record.commit ?: JSONObject.NULL)
            .put("artifactPath", record.artifactPath ?: JSONObject.NULL)
            .toString(2) + "\n"
        // As the receipts are: a temporary file beside the target, then one move over it.
        val temporary = File.createTempFile(".run-", ".tmp", dir)
        try {
            temporary.writeText(body)
            val target = File(dir, "run-${record.runId}.json").toPath()
            try {
                Files.move(temporary.toPath(), target,
                    StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
            } catch (_: AtomicMoveNotSupportedException) {
                Files.move(temporary.toPath(), target, StandardCopyOption.REPLACE_EXISTING)
            }
        } finally {
            temporary.delete()
        }
    }

    private fun phaseFor(result: String): BuildPhase = when (result) {
        "PASS" -> BuildPhase.DONE
        "NEEDS_SELECTION" -> BuildPhase.NEEDS_SELECTION
        "CANCELLED", "TIMEOUT" -> BuildPhase.CANCELLED
        else -> BuildPhase.FAILED
    }
}
