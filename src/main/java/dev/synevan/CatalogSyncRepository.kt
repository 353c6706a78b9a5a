/*
 * Produces the repo catalog by overlaying fetched metadata onto the bundled catalog. refresh sends
 * the cached ETag to fetch and stores a 200 body only after enrich accepts it. In every other case
 * it falls back to loadOffline, which uses the cached body in store or else the bundled catalog.
 * Every body passes through enrich, so results never hold repos absent from the bundle.
 */
package dev.synevan

import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import org.json.JSONObject

class CatalogSyncRepository(
    private val bundled: VerifiedCatalog,
    private val store: File,
    private val fetch: (String?) -> CatalogHttpResult,
) {
    data class Snapshot(val catalog: VerifiedCatalog, val source: Source)
    enum class Source { BUNDLED, CACHED, LIVE, NOT_MODIFIED }

    fun loadOffline(): Snapshot {
        val saved = loadSaved()
        return if (saved == null) Snapshot(bundled, Source.BUNDLED)
        else Snapshot(enrich(saved.body), Source.CACHED)
    }

    fun refresh(): Snapshot {
        val saved = loadSaved()
        return try {
            val response = fetch(saved?.etag)
            when (response.status) {
                200 -> {
                    // enrich runs before save, so a body that is oversized, has the wrong
                    // schemaVersion or fails to parse throws here, reaches the catch and is never
                    // stored.
                    val body = response.body ?: error("Missing catalog response")
                    val merged = enrich(body)
                    save(Saved(body, response.etag.validEtag()))
                    Snapshot(merged, Source.LIVE)
                }
                304 -> if (saved != null) Snapshot(enrich(saved.body), Source.NOT_MODIFIED)
                      else Snapshot(bundled, Source.BUNDLED)
                else -> loadOffline()
            }
        } catch (_: Exception) {
            // Any failure from fetch, enrich or save degrades to the offline snapshot instead of
            // propagating.
            loadOffline()
        }
    }

    // Remote entries only update display metadata of bundled repos whose identity fields match exactly.
    private fun enrich(body: String): VerifiedCatalog {
        require(body.toByteArray(Charsets.UTF_8).size <= MAX_RESPONSE_BYTES)
        require(JSONObject(body).optInt("schemaVersion", -1) == 1) {
            "Unsupported remote catalog schema"
        }
        val remote = VerifiedCatalog.parse(body).all().associateBy { it.id }
        val merged = bundled.all().associate { repo ->
            val update = remote[repo.id]
            if (update == null || repo.url != update.url || repo.owner != update.owner ||
                repo.name != update.name || repo.commit != update.commit) {
                repo.id to repo
            } else {
                // Example: remote stars of -5 become 0, a 300-char description keeps its first 280
                // chars, and a blank one keeps the bundled description.
                repo.id to repo.copy(
                    description = update.description.take(280).ifBlank { repo.description },
                    language = update.language.take(32),
                    stars = update.stars?.coerceAtLeast(0),
                    updatedAt = update.updatedAt.take(64),
                )
            }
        }
        return VerifiedCatalog.fromRepos(bundled.all().map { merged.getValue(it.id) })
    }

    private fun loadSaved(): Saved? = runCatching {
        // Larger files are ignored without being read, and any read, parse or enrich failure below
        // also yields null through getOrNull.
        if (!store.isFile || store.length() > 528_384L) return@runCatching null
        val json = JSONObject(store.readText(Charsets.UTF_8))
        val saved = Saved(json.getString("body"), if (json.isNull("etag")) null else json.optString("etag", "").validEtag())
        enrich(saved.body)
        saved
    }.getOrNull()

    private fun save(value: Saved) {
        val parent = store.parentFile ?: return
        if (!parent.exists() && !parent.mkdirs()) return
        // The temp file sits in the store's own directory so the rename can be atomic where the
        // file system supports it.
        val tmp = File.createTempFile("catalog-", ".tmp", parent)
        try {
            tmp.writeText(JSONObject().put("body", value.body).put("etag", value.etag ?: JSONObject.NULL).toString(), Charsets.UTF_8)
            try {
                Files.move(tmp.toPath(), store.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
            } catch (_: AtomicMoveNotSupportedException) {
                Files.move(tmp.toPath(), store.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
        } finally {
            tmp.delete()
        }
    }

    /**
     * Trims, then accepts lengths 2 to 128 with no control characters; anything else becomes null,
     * so the next refresh sends no ETag.
     */
    private fun String?.validEtag(): String? = this?.trim()?.takeIf { it.length in 2..128 && it.none(Char::isISOControl) }
    private data class Saved(val body: String, val etag: String?)

    companion object {
        const val MAX_RESPONSE_BYTES = 256 * 1024
    }
}
