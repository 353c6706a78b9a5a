/*
 * Builds the history list from JSON receipts and, when the directory is named receipts, from the
 * run journal beside it. Receipts that cannot be read or parsed are dropped. Each journal record
 * borrows missing fields from the receipt with its run id and replaces that receipt. The merged
 * list is sorted newest first, with ties broken by fileName.
 */
package dev.synevan

import java.io.File
import org.json.JSONObject

object BuildHistory {

    /**
     * A missing directory makes listFiles return null, which is treated as empty. The lastModified
     * sort also decides duplicates in toMap below, because toMap keeps the last pair for a key,
     * which here is the oldest receipt.
     */
    fun read(receiptsDir: File): List<BuildHistoryEntry> =
        (receiptsDir.listFiles { file -> file.isFile && file.name.endsWith(".json") }
            ?: emptyArray())
            .sortedByDescending { it.lastModified() }
            .mapNotNull { file ->
                runCatching {
                    val receipt = JSONObject(file.readText())
                    val arr = receipt.optJSONArray("signatureSchemes")
                    // failureKind and artifactPath become null when they are blank, absent or JSON
                    // null. The isNull check exists because optString turns JSON null into the
                    // text "null". modifiedAt falls back to the file time.
                    BuildHistoryEntry(
                        fileName = file.name,
                        repoUrl = receipt.optString("repository", ""),
                        commit = receipt.optString("commit", ""),
                        result = receipt.optString("result", "UNKNOWN"),
                        failureKind = receipt.optString("failureKind", "")
                            .takeIf { it.isNotBlank() && !receipt.isNull("failureKind") },
                        durationMs = receipt.optLong("durationMs", 0L),
                        modifiedAt = receipt.optLong("recordedAtMs", file.lastModified()),
                        runId = receipt.optString("runId", "").takeIf { it.isNotBlank() },
                        artifactPath = receipt.optString("artifactPath", "")
                            .takeIf { it.isNotBlank() && !receipt.isNull("artifactPath") },
                        verifiedSchemes = if (arr != null) {
                            (0 until arr.length()).map { index -> arr.getString(index) }
                        } else {
                            emptyList()
                        },
                    )
                }.getOrNull()
            }
            .filter { it.repoUrl.isNotBlank() && it.fileName != "latest.json" }
            .let { legacyEntries ->
                val legacyByRunId = legacyEntries
                    .mapNotNull { entry -> entry.runId?.let { it to entry } }
                    .toMap()
                // Any other directory name yields receipts only.
                val journalEntries = if (receiptsDir.name == "receipts") {
                    BuildRunJournal(File(receiptsDir.parentFile, "run-journal")).all().map { record ->
                        val legacy = legacyByRunId[record.runId]
                        // A null journal commit is taken from the receipt, then from requestedRef,
                        // then is left empty. For example, null, "abc" and "main" give "abc".
                        // failureKind and verifiedSchemes come only from the receipt.
                        BuildHistoryEntry(
                            fileName = "run-journal/run-${record.runId}.json",
                            repoUrl = record.repository,
                            commit = record.commit ?: legacy?.commit ?: record.requestedRef.orEmpty(),
                            result = record.result,
                            failureKind = legacy?.failureKind,
                            durationMs = record.durationMs,
                            modifiedAt = record.startedAt,
                            runId = record.runId,
                            artifactPath = record.artifactPath ?: legacy?.artifactPath,
                            verifiedSchemes = legacy?.verifiedSchemes.orEmpty(),
                        )
                    }
                } else {
                    emptyList()
                }
                // Journal runs replace receipts that carry the same run id.
                journalEntries + legacyEntries.filter { entry ->
                    entry.runId == null || journalEntries.none { it.runId == entry.runId }
                }
            }
            .sortedWith(compareByDescending<BuildHistoryEntry> { it.modifiedAt }
                .thenByDescending { it.fileName })
}
