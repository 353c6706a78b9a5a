/*
 * Stores build receipts as JSON in one directory: each run gets run-<id>.json, and latest.json
 * receives the same body. write validates the commit and run ID and serializes schema version 2.
 * completeSelection later reloads a NEEDS_SELECTION receipt, checks the chosen artifact name and
 * path against the recorded lists, and rewrites both files as PASS with the signature report
 * fields. Both go through publishAtomic, which writes a temporary file beside the target and moves
 * it over the target.
 */
package dev.synevan

import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** Atomically publishes local, schema-versioned build receipts. */
class JsonBuildReceiptSink(
    private val directory: File,
    private val runId: String? = null,
) : BuildReceiptSink {
    override fun write(receipt: BuildReceipt) {
        // A run ID given at construction replaces the receipt's own, so writing again under that
        // ID overwrites the same run file.
        val boundReceipt = if (runId != null) receipt.copy(runId = runId) else receipt
        // matches covers the whole string, so exactly 40 lowercase hex digits pass; uppercase is
        // rejected.
        require(boundReceipt.commit.matches(Regex("[0-9a-f]{40}"))) {
            "Receipt commit must be a full SHA-1"
        }
        // fromString accepts non-canonical forms such as uppercase hex, so the round-trip
        // comparison rejects them; parse exceptions become false.
        require(runCatching { UUID.fromString(boundReceipt.runId).toString() == boundReceipt.runId }
            .getOrDefault(false)) { "Receipt run ID must be canonical UUID" }
        // Fails when the path exists but is not a directory, or creation fails.
        check(directory.isDirectory || directory.mkdirs()) { "Unable to create receipt directory" }
        val json = JSONObject()
            .put("schemaVersion", 2)
            .put("runId", boundReceipt.runId)
            .put("recordedAtMs", boundReceipt.recordedAtMs)
            .put("repository", boundReceipt.repository)
            .put("commit", boundReceipt.commit)
            .put("gradleRoots", boundReceipt.gradleRoots)
            .put("selectedTarget", boundReceipt.selectedTarget ?: JSONObject.NULL)
            .put("requirements", JSONArray(boundReceipt.requirements))
            .put("repairs", JSONArray(boundReceipt.repairs))
            .put("artifacts", JSONArray(boundReceipt.artifacts))
            .put("artifactPaths", JSONArray(boundReceipt.artifactPaths))
            .put("result", boundReceipt.result.name)
            .put("failureKind", boundReceipt.failureKind ?: JSONObject.NULL)
            .put("durationMs", boundReceipt.durationMs.coerceAtLeast(0))
            .put("artifactSha256", boundReceipt.artifactSha256 ?: JSONObject.NULL)
            .put("certificateSha256", JSONArray(boundReceipt.certificateSha256))
            .put("signatureSchemes", JSONArray(boundReceipt.signatureSchemes))
            .put("artifactPath", boundReceipt.artifactPath ?: JSONObject.NULL)
        val body = json.toString(2) + "\n"
        // The run file is written first; if it throws, latest.json is left unchanged.
        publishAtomic(File(directory, "run-${boundReceipt.runId}.json"), body)
        publishAtomic(File(directory, LATEST_FILE), body)
    }

    /**
     * Marks a receipt that awaits artifact selection as passed, after checking
     * that the chosen name and path are among the recorded build outputs.
     * Returns the receipt's commit.
     */
    fun completeSelection(
        id: String,
        selected: File,
        report: ApkSignatureReport,
        sourceName: String,
        sourcePath: String,
    ): String {
        // Unlike write, a malformed ID throws straight from fromString.
        require(UUID.fromString(id).toString() == id) { "Invalid receipt ID" }
        val receiptFile = File(directory, "run-$id.json")
        check(receiptFile.isFile) { "Missing artifact-selection receipt" }
        val existing = JSONObject(receiptFile.readText())
        // optString yields an empty string for missing keys, so receipts lacking either field fail
        // here.
        check(existing.optString("runId") == id &&
            existing.optString("result") == "NEEDS_SELECTION") {
            "Build receipt is not awaiting selection"
        }
        val artifacts = existing.getJSONArray("artifacts")
        var found = false
        for (index in 0 until artifacts.length()) {
            if (artifacts.getString(index) == sourceName) { found = true; break }
        }
        check(found) { "Selected APK is not a reported build output" }
        // Receipts without an artifactPaths field cannot be completed and ask for a rebuild.
        val artifactPaths = existing.optJSONArray("artifactPaths")
            ?: throw IllegalStateException("Selection paths unavailable; rebuild")
        var foundPath = false
        for (index in 0 until artifactPaths.length()) {
            if (artifactPaths.getString(index) == sourcePath) { foundPath = true; break }
        }
        check(foundPath) { "Selected APK path is not a recorded build output" }
        val commit = existing.getString("commit")
        require(commit.matches(Regex("[0-9a-f]{40}")))
        // Re-parsing the text gives a copy that keeps every other field and overwrites only the
        // selection fields.
        val updated = JSONObject(existing.toString())
            .put("result", "PASS")
            .put("artifactPath", selected.canonicalPath)
            .put("artifactSha256", report.apkSha256)
            .put("certificateSha256", JSONArray(report.certificateSha256))
            .put("signatureSchemes", JSONArray(report.schemes))
        val body = updated.toString(2) + "\n"
        publishAtomic(receiptFile, body)
        publishAtomic(File(directory, LATEST_FILE), body)
        return commit
    }

    private fun publishAtomic(target: File, body: String) {
        // The temporary file lives in the target directory, so the move stays on one file system.
        val temporary = File.createTempFile(".receipt-", ".tmp", directory)
        try {
            temporary.writeText(body)
            try {
                Files.move(temporary.toPath(), target.toPath(),
                    StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
            } catch (e: AtomicMoveNotSupportedException) {
                Files.move(temporary.toPath(), target.toPath(),
                    StandardCopyOption.REPLACE_EXISTING)
            }
        } finally {
            // After a successful move the temporary path is gone; this only removes leftovers from
            // a failed write or move.
            temporary.delete()
        }
    }

    private companion object { const val LATEST_FILE = "latest.json" }
}
