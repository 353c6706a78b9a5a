/*
 * Tests BuildRunJournal, which keeps one JSON file per run, and BuildHistory, which lists those
 * runs together with receipt files. The first test takes one run through begin, stage, finish with
 * NEEDS_SELECTION and finishSelection, and checks the stored phase, result, artifact path and
 * commit along the way. The second puts run-journal beside receipts under one builds folder. It
 * then checks the order of the merged history entries and which source supplies each field.
 */
package dev.synevan

import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class BuildRunJournalTest {
    @get:Rule val tmp = TemporaryFolder()

    private val commit = "0123456789abcdef0123456789abcdef01234567"

    @Test
    fun runGoesFromBeginThroughArtifactSelectionToPass() {
        val journal = BuildRunJournal(File(tmp.root, "run-journal"))
        val run = journal.begin(BuildServiceRequest("https://github.com/o/app", "main", null, "manual"))
        // Parsing the id as a UUID and printing it back gives the same text, so the id is a UUID
        // in lowercase canonical form; the uppercase lookup below depends on that.
        assertEquals(UUID.fromString(run.runId).toString(), run.runId)
        assertEquals("RUNNING", run.result)
        assertTrue(File(tmp.root, "run-journal/run-${run.runId}.json").isFile)

        journal.stage(run.runId, BuildPhase.BUILDING)
        assertEquals(BuildPhase.BUILDING, journal.get(run.runId)?.phase)
        // NEEDS_SELECTION is a stop on the way: finishSelection then turns the run into PASS with
        // phase DONE.
        journal.finish(run.runId, "NEEDS_SELECTION")
        val apk = tmp.newFile("app-arm64-v8a-debug.apk")
        journal.finishSelection(run.runId, apk, commit)

        val done = journal.get(run.runId)!!
        assertEquals("PASS", done.result)
        assertEquals(BuildPhase.DONE, done.phase)
        assertEquals(apk.canonicalPath, done.artifactPath)
        assertEquals(commit, done.commit)
        // A run that already passed takes no second choice; an id in another spelling names no file.
        assertThrows(IllegalStateException::class.java) { journal.finishSelection(run.runId, apk, commit) }
        assertNull(journal.get(run.runId.uppercase()))
    }

    @Test
    fun historyMergesJournalRunsWithTheirReceipts() {
        val builds = tmp.newFolder("builds")
        val receipts = File(builds, "receipts").apply { mkdirs() }
        val journal = BuildRunJournal(File(builds, "run-journal"))
        val failed = journal.begin(BuildServiceRequest("https://github.com/o/app", null, null, "manual"))
        // The pause gives the two runs different start times, so all() has a defined order: the
        // later run comes first.
        Thread.sleep(5)
        val cancelled = journal.begin(BuildServiceRequest("https://github.com/o/lib", "v1.0", null, "manual"))
        journal.finish(failed.runId, "FAILED")
        journal.finish(cancelled.runId, "CANCELLED")
        // A journal file that cannot be parsed is skipped, not fatal; all() still returns just the
        // two real runs.
        File(builds, "run-journal/run-broken.json").writeText("{")
        assertEquals(listOf(cancelled.runId, failed.runId), journal.all().map { it.runId })

        // Every receipt says BROKEN_UPSTREAM, which lets the test show that the journal's FAILED
        // overrides it.
        fun receipt(name: String, runId: String?, recordedAt: Long) = File(receipts, name).writeText(
            JSONObject().putOpt("runId", runId).put("repository", "https://github.com/o/app")
                .put("commit", commit).put("result", "BROKEN_UPSTREAM").put("failureKind", "SOURCE_COMPILATION")
                .put("recordedAtMs", recordedAt).put("signatureSchemes", JSONArray()).toString(),
        )
        receipt("run-${failed.runId}.json", failed.runId, failed.startedAt)
        // A receipt with no runId and a time of 1000 ms matches no journal run, so it comes last
        // with a null id.
        receipt("old.json", null, 1_000L)

        val entries = BuildHistory.read(receipts)
        assertEquals(listOf(cancelled.runId, failed.runId, null), entries.map { it.runId })
        val (cancelledEntry, failedEntry) = entries
        // The journal's result wins; the receipt fills in the commit and why it failed.
        assertEquals("FAILED", failedEntry.result)
        assertEquals(commit, failedEntry.commit)
        assertEquals("SOURCE_COMPILATION", failedEntry.failureKind)
        // The merged entry points at the journal file, not at the receipt.
        assertEquals("run-journal/run-${failed.runId}.json", failedEntry.fileName)
        assertEquals("CANCELLED", cancelledEntry.result)
        // The cancelled run has no receipt, so its commit field holds the ref v1.0 from the
        // request.
        assertEquals("v1.0", cancelledEntry.commit)
    }
}
