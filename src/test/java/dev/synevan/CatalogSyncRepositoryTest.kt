/*
 * Checks CatalogSyncRepository over three refreshes against the local server: first a live fetch,
 * then a not-modified answer that keeps the same catalog, then, once the fetch throws, the copy
 * cached in catalog/remote.json.
 */
package dev.synevan

import dev.synevan.server.StandInServer
import java.io.File
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CatalogSyncRepositoryTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun refreshesLiveThenNotModifiedThenServesTheCachedCopyOffline() {
        StandInServer.ensureStarted()
        val bundled = VerifiedCatalog.load(context.assets.open("catalog.json"))
        var online = true
        // The fetch lambda is handed the etag and passes it to MainActivity.fetchCatalog; the
        // online flag lets the test cut the network.
        val sync = CatalogSyncRepository(bundled, File(context.filesDir, "catalog/remote.json")) { etag ->
            if (!online) throw IOException("offline")
            MainActivity.fetchCatalog(etag)
        }

        val live = sync.refresh()
        assertEquals(CatalogSyncRepository.Source.LIVE, live.source)
        val hello = live.catalog.all().first { it.name == "hello" }
        // The live copy differs from the bundled one in a description but keeps the same commits
        // in the same order.
        assertNotEquals(bundled.all().first { it.name == "hello" }.description, hello.description)
        assertEquals(bundled.all().map { it.commit }, live.catalog.all().map { it.commit })

        val unchanged = sync.refresh()
        assertEquals(CatalogSyncRepository.Source.NOT_MODIFIED, unchanged.source)
        assertEquals(live.catalog.all(), unchanged.catalog.all())

        // From here the fetch throws IOException, and refresh falls back to the saved file.
        online = false
        val offline = sync.refresh()
        assertEquals(CatalogSyncRepository.Source.CACHED, offline.source)
        assertEquals(live.catalog.all(), offline.catalog.all())
    }
}
