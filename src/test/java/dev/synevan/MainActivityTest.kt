/*
 * Drives MainActivity under Robolectric by walking its view tree. Helpers collect shown TextViews,
 * find buttons by label and fields by hint, and pop the service intents the activity starts. Build
 * progress reaches the screen through BuildEvents.publish, and show idles the main looper after
 * each publish so the screen is updated before the asserts. The tests follow each path to a
 * BuildService start intent: from the manual form, from a target choice, from Retry, from a run
 * read back from BuildRunJournal, and from a catalog card.
 */
package dev.synevan

import android.Manifest
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val hello = "https://github.com/synevan-samples/hello"
    /**
     * setup() takes the activity through create, start and resume before each test.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Depth-first list of the view and all its descendants.
     */
    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    /**
     * isShown drops views that are hidden or inside a hidden parent, so hidden buttons are not
     * found.
     */
    private fun texts() = views(activity.window.decorView).filterIsInstance<TextView>().filter { it.isShown }
    /**
     * Gives null when no shown button has the label, which the tests use to assert a button is not
     * offered.
     */
    private fun button(label: String) = texts().filterIsInstance<Button>().firstOrNull { it.text == label }
    private fun field(hint: String) = texts().filterIsInstance<EditText>().first { it.hint == hint }
    private fun shows(text: String) = texts().any { it.text == text }
    /**
     * Each call takes the next queued start, so a call whose result is ignored discards one
     * intent.
     */
    private fun nextService(): Intent? = shadowOf(activity).nextStartedService

    private fun show(state: BuildUiState) {
        BuildEvents.publish(state)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Taps the manual form's Build, the button beside the URL field. */
    private fun buildManually(url: String, ref: String) {
        field("Repository URL").setText(url)
        field("Ref (optional)").setText(ref)
        // The Build button is the only Button among the URL field's siblings.
        val form = field("Repository URL").parent as ViewGroup
        (0 until form.childCount).map(form::getChildAt).filterIsInstance<Button>().single().performClick()
    }

    @Test
    fun manualBuildStartsServiceFollowsItAndCancels() {
        // Android 13 and later: the screen asks for the notification permission first.
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(activity).lastRequestedPermission?.requestedPermissions?.toList())
        // A blank URL starts no service.
        buildManually("  ", "main")
        assertNull(nextService())

        buildManually(hello, "main")
        val started = nextService()!!
        assertEquals(BuildService::class.java.name, started.component?.className)
        assertEquals(hello, started.getStringExtra(BuildService.EXTRA_URL))
        assertEquals("main", started.getStringExtra(BuildService.EXTRA_REF))
        assertEquals("manual", started.getStringExtra(BuildService.EXTRA_SOURCE_ID))

        show(BuildUiState(message = "Building APK", busy = true, phase = BuildPhase.BUILDING))
        // The BUILDING phase is shown as step 3 of 4, beside the repository's owner/name taken
        // from the URL.
        assertTrue(shows("synevan-samples/hello") && shows("Step 3 of 4 · Building APK") && shows("Building APK"))
        button("Cancel")!!.performClick()
        assertEquals(BuildService.ACTION_CANCEL, nextService()!!.action)
    }

    @Test
    fun targetChoiceSuccessAndFailureOfferTheirButtons() {
        buildManually(hello, "")
        nextService()
        // While a target is chosen, each choice is a button and Cancel is hidden.
        show(BuildUiState(message = "Choose a build target", phase = BuildPhase.NEEDS_SELECTION, targetChoices = listOf(":app:assembleFreeDebug", ":app:assemblePaidDebug")))
        assertNull(button("Cancel"))
        button(":app:assemblePaidDebug")!!.performClick()
        val again = nextService()!!
        assertEquals(hello, again.getStringExtra(BuildService.EXTRA_URL))
        // The chosen task is sent with the same URL and source id in a new start.
        assertEquals(":app:assemblePaidDebug", again.getStringExtra(BuildService.EXTRA_TASK))
        assertEquals("manual", again.getStringExtra(BuildService.EXTRA_SOURCE_ID))

        val apk = File(activity.filesDir, "app-paid-debug.apk").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        // Lets the app request installs, so Install opens the package installer.
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        show(BuildUiState(message = "APK ready: ${apk.name}", phase = BuildPhase.DONE, apk = apk))
        assertTrue(shows(apk.name) && button("Share") != null)
        button("Install")!!.performClick()
        val installer = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)

        // A SocketTimeoutException in the message is shown as a network failure that offers Retry.
        show(BuildUiState(message = "Failed: java.net.SocketTimeoutException: Read timed out", phase = BuildPhase.FAILED))
        assertTrue(shows("Network failed") && shows("Check the connection and retry.") && button("Details") != null)
        button("Retry")!!.performClick()
        // Retry sends the task chosen earlier again.
        assertEquals(":app:assemblePaidDebug", nextService()!!.getStringExtra(BuildService.EXTRA_TASK))

        // An unrecognised failure offers Details but no Retry.
        show(BuildUiState(message = "Failed: something else", phase = BuildPhase.FAILED))
        assertTrue(shows("Unknown build error") && button("Details") != null)
        assertNull(button("Retry"))
    }

    @Test
    fun runStartedElsewhereTakesItsRequestFromTheJournal() {
        val flavors = "https://github.com/synevan-samples/flavors"
        val journal = BuildRunJournal(File(RuntimePaths.from(activity.filesDir).builds, "run-journal"))
        // Records a run with only a URL and marks it NEEDS_SELECTION, so the published state
        // carries just its runId.
        val run = journal.begin(BuildServiceRequest.fromIntentValues(flavors, null, null))
        journal.finish(run.runId, "NEEDS_SELECTION")
        show(BuildUiState(message = "Choose a build target", runId = run.runId, phase = BuildPhase.NEEDS_SELECTION, targetChoices = listOf(":app:assemblePaidDebug")))
        val end = System.currentTimeMillis() + 10_000
        // Polls for up to ten seconds, idling the looper, because the repository name appears only
        // after the publish, once the run is looked up by runId.
        while (!shows("synevan-samples/flavors") && System.currentTimeMillis() < end) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        button(":app:assemblePaidDebug")!!.performClick()
        val started = nextService()!!
        assertEquals(flavors, started.getStringExtra(BuildService.EXTRA_URL))
        assertEquals(":app:assemblePaidDebug", started.getStringExtra(BuildService.EXTRA_TASK))
    }

    @Test
    fun catalogSearchesFiltersByTraitAndBuildsAnEntryAtItsPin() {
        // Loads the same catalog asset the activity shows.
        val catalog = activity.assets.open(MainActivity.CATALOG_ASSET).use(VerifiedCatalog::load).all()
        val end = System.currentTimeMillis() + 10_000
        while (!catalog.all { shows(it.displayName) } && System.currentTimeMillis() < end) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Destructuring needs at least two catalog entries.
        val (first, second) = catalog
        field("Search").setText(first.displayName)
        assertTrue(shows(first.displayName) && !shows(second.displayName))
        field("Search").setText("")
        // Picks a trait that only the second entry has, so its filter hides the first.
        val trait = second.traits.first { it !in first.traits }
        button(trait)!!.performClick()
        assertTrue(shows(second.displayName) && !shows(first.displayName))

        var card: View = texts().first { it.text == second.displayName }
        // Climbs from the entry's title to the nearest ancestor that holds a Build button, which
        // is the entry's card.
        while (views(card).none { it is Button && it.text == "Build" }) card = card.parent as View
        views(card).first { it is Button && it.text == "Build" }.performClick()
        val started = nextService()!!
        assertEquals(second.url, started.getStringExtra(BuildService.EXTRA_URL))
        // A catalog build is pinned to the entry's commit, sent as the ref.
        assertEquals(second.commit, started.getStringExtra(BuildService.EXTRA_REF))
    }
}
