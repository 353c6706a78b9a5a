/*
 * Launches CorpusRunnerActivity with string extras and checks what it passes on to BuildService: a
 * trimmed URL, the ref and the task under the service's own extra keys. It also checks that the
 * activity finishes whether or not it started anything.
 */
package dev.synevan

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CorpusRunnerActivityTest {
    private fun launch(vararg extras: Pair<String, String>): CorpusRunnerActivity {
        // Each pair becomes a string extra. Only create() runs, so what is checked is the effect
        // of onCreate alone.
        val intent = Intent().apply { extras.forEach { (key, value) -> putExtra(key, value) } }
        return Robolectric.buildActivity(CorpusRunnerActivity::class.java, intent).create().get()
    }

    @Test
    fun startsBuildServiceWithServiceExtrasAndFinishes() {
        // The URL is padded with spaces; the service receives it trimmed.
        val activity = launch(
            CorpusRunnerActivity.EXTRA_REPO_URL to " https://github.com/synevan-samples/hello ",
            CorpusRunnerActivity.EXTRA_GIT_REF to "main",
            CorpusRunnerActivity.EXTRA_TASK_PATH to ":app:assembleDebug",
        )
        val started = shadowOf(activity).nextStartedService
        assertEquals(BuildService::class.java.name, started.component?.className)
        assertEquals("https://github.com/synevan-samples/hello", started.getStringExtra(BuildService.EXTRA_URL))
        assertEquals("main", started.getStringExtra(BuildService.EXTRA_REF))
        assertEquals(":app:assembleDebug", started.getStringExtra(BuildService.EXTRA_TASK))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun blankUrlStartsNothingAndFinishes() {
        // A URL made only of spaces counts as blank, so no service starts, yet the activity still
        // finishes.
        val activity = launch(CorpusRunnerActivity.EXTRA_REPO_URL to "   ", CorpusRunnerActivity.EXTRA_GIT_REF to "main")
        assertNull(shadowOf(activity).nextStartedService)
        assertTrue(activity.isFinishing)
    }
}
