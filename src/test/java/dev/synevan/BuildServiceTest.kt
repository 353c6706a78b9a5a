/*
 * Starts BuildService through Robolectric the way the app does, with an Intent carrying a URL and
 * an optional task. It reads the outcome from BuildEvents.latest, the run journal and the receipt
 * files under the app's files folder. The build helper idles the main looper in a loop and returns
 * once the run it began is no longer busy and its journal entry is terminal. It can also send a
 * cancel intent when a chosen phase comes up. The tests cover a plain build that reuses the
 * installed runtime, flavor and split choices, cancellation, two failing inputs and
 * ArchiveExtractor on a hand-made tar.xz.
 */
package dev.synevan

import android.content.Intent
import android.os.Looper
import dev.synevan.device.Device
import java.io.File
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.apache.commons.compress.archivers.tar.TarConstants
import org.apache.commons.compress.compressors.xz.XZCompressorOutputStream
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 1 and its branches, end to end: BuildService started as the app starts it, against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class BuildServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val paths by lazy { RuntimePaths.from(app.filesDir) }
    private val journal by lazy { BuildRunJournal(File(paths.builds, "run-journal")) }

    @Before
    fun device() = Device.prepare(app)

    private fun intent(url: String, task: String? = null) = Intent(app, BuildService::class.java)
        .putExtra(BuildService.EXTRA_URL, url).putExtra(BuildService.EXTRA_TASK, task)

    /** Starts the service and waits until the run it began has an outcome; cancels it at [cancelAt]. */
    private fun build(url: String, task: String? = null, cancelAt: BuildPhase? = null): BuildUiState {
        // create() runs onCreate, then startCommand delivers the intent with start id 1; the
        // cancel below reaches the same service with start id 2.
        val service = Robolectric.buildService(BuildService::class.java, intent(url, task)).create().startCommand(0, 1)
        // Read straight after the start, so this is the id of the run just begun; states from any
        // other run never end the wait.
        val runId = BuildEvents.latest.runId
        var cancelling = cancelAt
        // Gives up after two minutes and fails with the last state seen.
        val end = System.currentTimeMillis() + 120_000
        while (System.currentTimeMillis() < end) {
            // Runs whatever was posted to the main thread before the state is read.
            shadowOf(Looper.getMainLooper()).idle()
            val state = BuildEvents.latest
            if (cancelling != null && state.phase == cancelling) {
                // Cleared so the cancel goes out only once, even though the phase stays BUILDING
                // across many polls.
                cancelling = null
                service.withIntent(Intent(app, BuildService::class.java).setAction(BuildService.ACTION_CANCEL)).startCommand(0, 2)
            }
            // Both conditions must hold. A run waiting for a choice counts as terminal, which is
            // why the flavors test gets back NEEDS_SELECTION.
            if (state.runId == runId && !state.busy && journal.get(runId!!)?.terminal == true) return state
            Thread.sleep(100)
        }
        error("Build did not finish: ${BuildEvents.latest}")
    }

    private fun receipt(runId: String?) = JSONObject(File(paths.builds, "receipts/run-$runId.json").readText())

    @Test
    fun oneModuleSampleBuildsKeepsItsApkAndReusesTheRuntime() {
        val first = build("https://github.com/synevan-samples/hello")
        assertEquals(first.message, BuildPhase.DONE, first.phase)
        val apk = checkNotNull(first.apk)
        // Comparing canonical paths shows the APK lies inside builds/artifacts.
        assertTrue(apk.isFile && apk.canonicalPath.startsWith(File(paths.builds, "artifacts").canonicalPath))
        assertEquals("PASS", receipt(first.runId).getString("result"))
        assertEquals("PASS", journal.get(first.runId!!)?.result)
        // History lists it, and its saved APK passes the check before an install; a changed one doesn't.
        val entry = BuildHistory.read(File(paths.builds, "receipts")).first()
        assertEquals(listOf("PASS", null), listOf(entry.result, entry.failureKind))
        assertEquals(apk.canonicalFile, SavedArtifactVerifier(paths.builds).verify(first.runId!!, File(entry.artifactPath!!)))
        // Appending a single zero byte is enough for verify to refuse the file with the message
        // checked below.
        apk.appendBytes(byteArrayOf(0))
        assertEquals("Saved APK has changed since the build", runCatching { SavedArtifactVerifier(paths.builds).verify(first.runId!!, apk) }.exceptionOrNull()?.message)
        // The second build leaves this timestamp unchanged, which shows the runtime was not
        // installed again.
        val javaInstalled = File(paths.javaHome, "bin/java.real").lastModified()

        val second = build("https://github.com/synevan-samples/hello")
        assertEquals(BuildPhase.DONE, second.phase)
        assertEquals(javaInstalled, File(paths.javaHome, "bin/java.real").lastModified())
    }

    @Test
    fun runtimeArchiveHardLinkTakesTheContentsOfItsFile() {
        val archive = File(app.cacheDir, "links.tar.xz")
        TarArchiveOutputStream(XZCompressorOutputStream(archive.outputStream())).use { tar ->
            val data = "#!/bin/sh\n".toByteArray()
            tar.putArchiveEntry(TarArchiveEntry("bin/java").apply { size = data.size.toLong() })
            tar.write(data)
            tar.closeArchiveEntry()
            // A hard link entry names bin/java and carries no data of its own.
            tar.putArchiveEntry(TarArchiveEntry("bin/javac", TarConstants.LF_LINK).apply { linkName = "bin/java" })
            tar.closeArchiveEntry()
        }
        // RuntimeInstaller's own extractor, which has no system tar.
        val target = File(app.cacheDir, "links")
        ArchiveExtractor().extract(archive, ArchiveFormat.TAR_XZ, target)
        assertEquals("#!/bin/sh\n", File(target, "bin/javac").readText())
    }

    @Test
    fun flavorsSampleAsksForATargetThenBuildsTheChosenOne() {
        val asked = build("https://github.com/synevan-samples/flavors")
        assertEquals(BuildPhase.NEEDS_SELECTION, asked.phase)
        // Only the first two choices are checked; the list may hold more.
        assertEquals(listOf(":app:assembleFreeDebug", ":app:assemblePaidDebug"), asked.targetChoices.take(2))
        assertEquals("NEEDS_SELECTION", journal.get(asked.runId!!)?.result)

        // The second run passes the chosen task through EXTRA_TASK and yields the paid APK.
        val chosen = build("https://github.com/synevan-samples/flavors", ":app:assemblePaidDebug")
        assertEquals(BuildPhase.DONE, chosen.phase)
        assertEquals("app-paid-debug.apk", chosen.apk?.name)
    }

    @Test
    fun splitsSampleAsksForAnApkAndKeepsTheChosenOne() {
        val asked = build("https://github.com/synevan-samples/splits")
        assertEquals(BuildPhase.NEEDS_SELECTION, asked.phase)
        assertEquals(listOf("app-arm64-v8a-debug.apk", "app-x86_64-debug.apk"), asked.artifactChoices.map { it.file.name })

        // select returns the file it keeps; the receipt and the journal then both read PASS, and
        // the journal records that file's canonical path.
        val kept = BuildArtifactSelection(paths).select(asked.runId!!, asked.artifactChoices[0].file)
        assertTrue(kept.isFile)
        assertEquals("PASS", receipt(asked.runId).getString("result"))
        assertEquals("PASS", journal.get(asked.runId)?.result)
        assertEquals(kept.canonicalPath, journal.get(asked.runId)?.artifactPath)
    }

    @Test
    fun cancelDuringTheBuildEndsCancelled() {
        // The cancel is sent the first time the phase reads BUILDING.
        val cancelled = build("https://github.com/synevan-samples/hello", cancelAt = BuildPhase.BUILDING)
        assertEquals(BuildPhase.CANCELLED, cancelled.phase)
        assertEquals("CANCELLED", journal.get(cancelled.runId!!)?.result)
    }

    @Test
    fun missingWrapperAndPlainHttpFail() {
        val noWrapper = build("https://github.com/synevan-samples/no-wrapper")
        assertEquals(BuildPhase.FAILED, noWrapper.phase)
        // Only part of the message is checked, so the rest of its wording may change.
        assertTrue(noWrapper.message, noWrapper.message.contains("no Gradle root with settings and a Gradle wrapper"))

        // Same repository over http, which fails with this exact message.
        val plain = build("http://github.com/synevan-samples/hello")
        assertEquals(BuildPhase.FAILED, plain.phase)
        assertEquals("Failed: Only HTTPS Git URLs are supported", plain.message)
        assertEquals("FAILED", journal.get(plain.runId!!)?.result)
    }
}
