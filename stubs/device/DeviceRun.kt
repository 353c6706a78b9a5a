// The start: boots the app under Robolectric with the stand-ins and does what Android would (the
// host's part). `stubs/device/run COMMAND…` runs this class with the commands in the system
// property synevan.commands, one command a line.
package dev.synevan.device

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import dev.synevan.BuildEvents
import dev.synevan.BuildService
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DeviceRun {
    private val app: Application = RuntimeEnvironment.getApplication()
    private var controller: ActivityController<out Activity>? = null
    private val activity: Activity? get() = controller?.get()
    private var service: ServiceController<BuildService>? = null
    private var startId = 0
    private val readApks = mutableSetOf<File>()

    @Test
    fun run() {
        Device.prepare(app)
        // The device knows a built APK before the app can ask for it: this listener runs before the screen's.
        BuildEvents.addListener { state -> state.apk?.takeIf(readApks::add)?.let { Device.readsSignedApk(app, it) } }
        System.getProperty("synevan.commands").orEmpty().lines().filter(String::isNotBlank).forEach { line ->
            println("> $line")
            val words = line.trim().split(Regex("\\s+"))
            val rest = words.drop(1)
            when (words[0]) {
                "start" -> start(rest[0], rest.drop(1).associate { it.substringBefore('=') to it.substringAfter('=') })
                "view" -> deliver(Intent(Intent.ACTION_VIEW, Uri.parse(rest[0])))
                "type" -> type(line.trim().substringAfter(' '))
                "tap" -> tap(rest)
                "wait" -> waitIdle((rest.firstOrNull()?.toLong() ?: 300L) * 1000)
                "screen" -> (texts(root()) + dialog().flatMap(::texts)).forEach { println("  $it") }
                "shot" -> shot(File(rest[0]))
                else -> error("Unknown command: $line")
            }
            host()
        }
    }

    private fun start(name: String, extras: Map<String, String>) {
        val intent = Intent().setComponent(ComponentName(app, "dev.synevan.$name"))
        extras.forEach { (key, value) -> intent.putExtra(key, value) }
        deliver(intent)
    }

    /** Hands an intent to the activity it names, or to the app's launcher activity for a link. */
    private fun deliver(intent: Intent) {
        val current = activity
        val target = intent.component?.className ?: "dev.synevan.MainActivity"
        if (current != null && current.javaClass.name == target && !current.isFinishing) {
            controller?.newIntent(intent)
        } else {
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(target) as Class<Activity>
            controller = Robolectric.buildActivity(cls, intent.setClassName(app, target)).setup()
        }
        idle()
    }

    /** What the host does for the app: start its services, open what it asks to open. */
    private fun host() {
        idle()
        val shadowApp = shadowOf(app)
        while (true) {
            val intent = shadowApp.nextStartedService ?: break
            println("host: service started ${intent.component?.shortClassName ?: intent.action}")
            val controller = service ?: Robolectric.buildService(BuildService::class.java, intent).create().also { service = it }
            controller.withIntent(intent).startCommand(0, ++startId)
        }
        while (true) {
            val intent = shadowApp.nextStartedActivity ?: break
            when {
                intent.action == Intent.ACTION_CHOOSER -> println("host: share chooser ${intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)?.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)}")
                intent.type == "application/vnd.android.package-archive" -> {
                    val size = app.contentResolver.openInputStream(intent.data!!)!!.use { it.readBytes().size }
                    println("host: installer opened ${intent.data} ($size bytes)")
                }
                intent.action == Intent.ACTION_VIEW && intent.data?.scheme == "https" -> browse(intent.data.toString())
                intent.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES -> {
                    println("host: settings page 'Install unknown apps'; the user allows it")
                    shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
                }
                intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS -> {
                    val names = intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES).orEmpty()
                    println("host: permission asked and granted: ${names.joinToString()}")
                    shadowOf(app).grantPermissions(*names)
                }
                intent.component?.packageName == app.packageName -> { println("host: activity ${intent.component?.shortClassName}"); deliver(intent) }
                else -> println("host: activity $intent")
            }
        }
        idle()
    }

    /** Fetches a page like a browser; a redirect to the app's callback link goes back to the app. */
    private fun browse(start: String) {
        var url = start
        repeat(10) {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.instanceFollowRedirects = false
            val status = connection.responseCode
            println("host: browser fetched $url -> $status")
            val location = connection.getHeaderField("Location")
            connection.disconnect()
            if (status !in 300..399 || location == null) return
            url = URL(URL(url), location).toString()
            if (url.startsWith("https://synevan.dev/auth/github/callback")) {
                println("host: link handed to the app")
                deliver(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                return
            }
        }
    }

    private fun waitIdle(timeoutMs: Long) {
        val end = System.currentTimeMillis() + timeoutMs
        do {
            Thread.sleep(200)
            host()
        } while (BuildEvents.latest.busy && System.currentTimeMillis() < end)
        // One more round for what the screen loads off the main thread once the build is over.
        Thread.sleep(500)
        host()
        println("host: ${BuildEvents.latest.message}")
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun root(): View = checkNotNull(activity) { "No activity started" }.window.decorView

    /** The open dialog's window, if one shows. */
    private fun dialog(): List<View> = listOfNotNull(ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView)

    /** Types into the field whose hint the words start with; hints may hold spaces, and no text empties it. */
    private fun type(words: String) {
        val field = shown().filterIsInstance<EditText>().filter { "$words ".startsWith("${it.hint} ") }.maxByOrNull { it.hint.length }
            ?: error("No field for: $words")
        field.setText(words.removePrefix(field.hint.toString()).trim())
    }

    /** Taps the first button with the text, top to bottom; "tap Build 2" taps the second one. */
    private fun tap(words: List<String>) {
        val nth = words.last().toIntOrNull()?.takeIf { words.size > 1 && shown().none { v -> v.isClickable && v is TextView && v.text.toString() == words.joinToString(" ") } }
        val label = (if (nth != null) words.dropLast(1) else words).joinToString(" ")
        val matches = shown().filter { it.isClickable && it is TextView && it.text.toString() == label }
        (matches.getOrNull((nth ?: 1) - 1) ?: error("No button: $label")).performClick()
    }

    private fun shown(root: View = root()): List<View> = views(root).filter { it.isShown }.sortedBy { IntArray(2).also(it::getLocationOnScreen)[1] }

    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    /** The visible texts, top to bottom; buttons in brackets, fields as [hint: text]. */
    private fun texts(root: View): List<String> = shown(root).filterIsInstance<TextView>().map { v ->
        val text = v.text.toString()
        if (v is EditText) "[${v.hint}: $text]" else if (v.isClickable) "[$text]" else text
    }.filter { it.isNotBlank() }

    private fun shot(file: File) {
        val view = root()
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.absoluteFile.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("host: screenshot ${file.absolutePath}")
    }
}
