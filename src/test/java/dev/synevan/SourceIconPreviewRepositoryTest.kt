/*
 * Requests the launcher icon preview of the catalog's hello entry through
 * SourceIconPreviewRepository. Its GitHubSourceIconClient records every URL before passing the
 * request to boundedGet. The test checks which three URLs are fetched at the pinned commit, the
 * resource path found, a pixel of the bitmap, and the two cache files written. It then checks that
 * a second request returns the same object without fetching again.
 */
package dev.synevan

import android.graphics.Color
import android.os.Looper
import dev.synevan.server.StandInServer
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SourceIconPreviewRepositoryTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun previewsPinnedIconFromGitHubThenAnswersAgainFromItsCache() {
        StandInServer.ensureStarted()
        val repo = VerifiedCatalog.load(context.assets.open("catalog.json")).all().first { it.name == "hello" }
        val cache = File(context.cacheDir, "icons")
        val asked = mutableListOf<String>()
        // The default HTTP fetch, recorded.
        val client = GitHubSourceIconClient { url, limit -> asked += url.toString(); GitHubSourceIconClient.boundedGet(url, limit) }
        val previews = SourceIconPreviewRepository(cache, client)

        // First the recursive tree at the pinned commit, then the manifest, then the icon file.
        val fetched = preview(previews, repo)
        val raw = "https://raw.githubusercontent.com/synevan-samples/hello/${repo.commit}"
        assertEquals(listOf(
            "https://api.github.com/repos/synevan-samples/hello/git/trees/${repo.commit}?recursive=1",
            "$raw/app/src/main/AndroidManifest.xml",
            "$raw/app/src/main/res/mipmap-mdpi/ic_launcher.png",
        ), asked)
        assertEquals("app/src/main/res/mipmap-mdpi/ic_launcher.png", fetched.resourcePath)
        assertTrue(fetched.exactResource)
        // The hello sample's icon is solid #2e7d32 (stubs/setup), scaled up to the preview size.
        assertEquals(Color.rgb(0x2e, 0x7d, 0x32), fetched.bitmap.getPixel(96, 96))
        // One image and one JSON file are written to the cache folder.
        assertEquals(2, cache.list()!!.count { it.endsWith(".png") || it.endsWith(".json") })

        // The same instance comes back and asked stays at three, so nothing was fetched again.
        assertSame(fetched, preview(previews, repo))
        assertEquals(3, asked.size)
        previews.close()
    }

    private fun preview(previews: SourceIconPreviewRepository, repo: VerifiedRepo): SourceIconPreview {
        // request answers through a callback, so the helper sleeps and idles the main looper until
        // it fires or 30 seconds pass.
        var result: SourceIconPreview? = null
        var done = false
        previews.request(repo) { result = it; done = true }
        val deadline = System.currentTimeMillis() + 30_000
        while (!done && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertNotNull("no icon preview", result)
        return result!!
    }
}
