/*
 * Loads icon previews for verified repository commits, sharing one load among concurrent requests
 * for a key and caching outcomes in memory and on disk. request answers from the memory map, joins
 * an in-flight load, or schedules a worker on a two-thread pool. The worker tries the disk cache,
 * then decodes from the client's file tree and saves, delivering every outcome, null included, on
 * the main looper.
 */
package dev.synevan

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/**
 * Largest PNG size in bytes accepted when reading from or writing to the cache.
 */
private const val PREVIEW_BYTE_LIMIT = 256_000L

internal class SourceIconPreviewRepository(
    private val cacheDirectory: File,
    private val client: GitHubSourceIconClient = GitHubSourceIconClient(),
) {
    private val workers = Executors.newFixedThreadPool(2)
    private val main = Handler(Looper.getMainLooper())
    private val decoder = SourceIconDecoder(client)
    private val closed = AtomicBoolean(false)
    private val lock = Any()
    /**
     * A stored null marks a failed or missing icon, so hits are found with containsKey.
     */
    private val loaded = linkedMapOf<String, SourceIconPreview?>()
    /**
     * A key here means a worker is already scheduled, so later callers only queue.
     */
    private val pending = linkedMapOf<String, MutableList<(SourceIconPreview?) -> Unit>>()

    fun request(repo: VerifiedRepo, callback: (SourceIconPreview?) -> Unit) {
        if (closed.get()) return
        val key = cacheKey(repo)
        synchronized(lock) {
            if (loaded.containsKey(key)) {
                val result = loaded[key]
                // closed is checked again on the main thread because close may run before the post
                // is handled.
                main.post { if (!closed.get()) callback(result) }; return
            }
            val waiting = pending[key]
            if (waiting != null) { waiting.add(callback); return }
            pending[key] = mutableListOf(callback)
        }
        workers.execute {
            // Failures and missing icons are stored as null, so later requests for this key get
            // null without retrying until close. A failed cache write keeps the decoded preview.
            val result = runCatching { fromCache(key) ?: decoder.decode(repo, client.tree(repo).files)?.also { runCatching { save(key, it) } } }.getOrNull()
            // Storing the result and taking waiters under one lock keeps later requests from
            // joining a drained list.
            val callbacks = synchronized(lock) { loaded[key] = result; pending.remove(key).orEmpty().toList() }
            main.post { if (!closed.get()) callbacks.forEach { it(result) } }
        }
    }

    private fun cacheKey(repo: VerifiedRepo): String {
        val identity = "${repo.owner}/${repo.name}@${repo.commit}#src/main"
        // The identity is SHA-256 hashed into 64 lowercase hex characters, giving a file-name-safe
        // key that changes with the commit.
        return MessageDigest.getInstance("SHA-256").digest(identity.toByteArray()).joinToString("") { "%02x".format(it) }
    }

    private fun fromCache(key: String): SourceIconPreview? = runCatching {
        val png = File(cacheDirectory, "$key.png"); val meta = File(cacheDirectory, "$key.json")
        // A missing file or a PNG that is empty or over the limit counts as a miss.
        if (!png.isFile || !meta.isFile || png.length() !in 1..PREVIEW_BYTE_LIMIT) return null
        val json = JSONObject(meta.readText()); if (json.optInt("schemaVersion") != 1) return null
        val bitmap = BitmapFactory.decodeFile(png.absolutePath) ?: return null
        if (bitmap.width !in 1..512 || bitmap.height !in 1..512) return null
        SourceIconPreview(bitmap, json.getString("resourcePath"), json.optBoolean("exactResource"))
    }.getOrNull()

    // Writes into temporary files first and then moves them into place.
    private fun save(key: String, preview: SourceIconPreview) {
        if (!cacheDirectory.isDirectory && !cacheDirectory.mkdirs()) return
        val png = File(cacheDirectory, "$key.png"); val meta = File(cacheDirectory, "$key.json")
        val tempPng = File.createTempFile(".icon-", ".png", cacheDirectory)
        val tempMeta = File.createTempFile(".icon-", ".json", cacheDirectory)
        try {
            tempPng.outputStream().use { check(preview.bitmap.compress(Bitmap.CompressFormat.PNG, 90, it)) }
            check(tempPng.length() in 1..PREVIEW_BYTE_LIMIT)
            tempMeta.writeText(JSONObject().put("schemaVersion", 1).put("resourcePath", preview.resourcePath).put("exactResource", preview.exactResource).toString())
            // If rename fails, the temporary file is copied over the target instead.
            check(tempPng.renameTo(png) || tempPng.copyTo(png, overwrite = true).exists())
            if (!tempMeta.renameTo(meta)) check(tempMeta.copyTo(meta, overwrite = true).exists())
            tempPng.delete(); tempMeta.delete()
        } catch (error: Throwable) { tempPng.delete(); tempMeta.delete(); throw error }
    }

    fun close() { closed.set(true); workers.shutdownNow(); synchronized(lock) { pending.clear(); loaded.clear() } }
}
