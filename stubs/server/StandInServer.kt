/*
 * Stand-in for the hosts the app calls and that can't be reached here: GitHub (github.com,
 * api.github.com, raw.githubusercontent.com, see GitHubStandIn), the app's site synevan.dev (token
 * broker, catalog.json, runtime packages) and services.gradle.org (Gradle distributions). One
 * HTTPS server on the loopback port 443, dispatching on the Host header; the JVM maps the names to
 * loopback through jdk.net.hosts.file and trusts the certificate that stubs/setup made.
 */
package dev.synevan.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.RandomAccessFile
import java.net.BindException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.MessageDigest
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

object StandInServer {
    private var server: HttpsServer? = null

    /**
     * Starts the server once. Another Robolectric sandbox in the same JVM loads this object anew
     * and may already hold the port: then the bind fails and the running server goes on answering.
     */
    @Synchronized
    fun ensureStarted(stubsDir: File = File("target/stubs")) {
        if (server != null) return
        val dir = stubsDir.absoluteFile
        val password = "changeit".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { File(dir, "server.p12").inputStream().use { load(it, password) } }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
        // The first provider's TLS (Conscrypt under Robolectric): the JDK's own fails to start there.
        val tls = SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) }
        val https = try {
            HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 64)
        } catch (_: BindException) {
            return
        }
        val github = GitHubStandIn(File(dir, "repos"))
        val catalog = File(dir, "../../src/main/assets/catalog.json")
        https.httpsConfigurator = HttpsConfigurator(tls)
        https.createContext("/") { exchange ->
            try {
                val path = exchange.requestURI.path
                when (exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':').lowercase()) {
                    "github.com" -> github.web(exchange)
                    "api.github.com" -> github.api(exchange)
                    "raw.githubusercontent.com" -> github.raw(exchange)
                    "synevan.dev" -> when {
                        path == "/catalog.json" -> catalog(exchange, catalog)
                        path == "/auth/github/token" -> github.broker(exchange)
                        path.startsWith("/runtime/") -> file(exchange, File(dir, "runtime"), path.removePrefix("/runtime/"))
                        else -> exchange.reply(404, "Not Found")
                    }
                    "services.gradle.org" -> if (path.startsWith("/distributions/")) {
                        file(exchange, File(dir, "distributions"), path.removePrefix("/distributions/"))
                    } else exchange.reply(404, "Not Found")
                    else -> exchange.reply(421, "Misdirected Request")
                }
            } catch (error: Exception) {
                // Too late once headers went out; the client then sees a cut reply.
                runCatching { exchange.reply(500, error.toString()) }
            } finally {
                exchange.close()
            }
        }
        https.executor = Executors.newCachedThreadPool { Thread(it, "stand-in-server").apply { isDaemon = true } }
        https.start()
        server = https
    }

    /**
     * The site's catalog: the bundled list with newer display data, as published after the app
     * shipped. The ETag is the body's digest, so an unchanged body answers If-None-Match with 304.
     */
    private fun catalog(exchange: HttpExchange, bundled: File) {
        val root = JSONObject(bundled.readText())
        val repos = root.getJSONArray("repositories")
        for (i in 0 until repos.length()) {
            val repo = repos.getJSONObject(i)
            val (description, stars, language, updated) = DISPLAY[repo.getString("id")] ?: continue
            repo.put("description", description).put("stars", stars).put("language", language).put("updated_at", updated)
        }
        val body = root.toString(2).toByteArray()
        val digest = MessageDigest.getInstance("SHA-256").digest(body).joinToString("") { "%02x".format(it) }
        val etag = "\"${digest.take(32)}\""
        exchange.responseHeaders.set("ETag", etag)
        val asked = exchange.requestHeaders.getFirst("If-None-Match").orEmpty().split(',').map { it.trim().removePrefix("W/") }
        if (etag in asked || "*" in asked) exchange.reply(304) else exchange.reply(200, body, "application/json; charset=utf-8")
    }

    private data class Display(val description: String, val stars: Int, val language: String, val updatedAt: String)

    private val DISPLAY = mapOf(
        "synevan-samples/hello" to Display("The smallest app: one module, one debug target, built straight away.", 128, "Groovy", "2024-06-03T09:15:00Z"),
        "synevan-samples/flavors" to Display("Free and paid product flavors; the debug targets tie, so you pick one.", 64, "Groovy", "2024-06-04T10:20:00Z"),
        "synevan-samples/splits" to Display("ABI splits for arm64-v8a and x86_64 with no universal APK.", 41, "Groovy", "2024-06-05T11:25:00Z"),
        "synevan-samples/no-wrapper" to Display("A Gradle project without gradle/wrapper, which the app can't build.", 7, "Groovy", "2024-06-06T12:30:00Z"),
    )

    /** A file under [base], whole or from a `Range: bytes=<start>-[<end>]`, so downloads resume. */
    private fun file(exchange: HttpExchange, base: File, name: String) {
        val file = File(base, name)
        if (!Regex("[A-Za-z0-9_+-][A-Za-z0-9._+-]*").matches(name) || !file.isFile) return exchange.reply(404, "Not Found")
        val length = file.length()
        var start = 0L
        var end = length - 1
        var status = 200
        exchange.responseHeaders.set("Accept-Ranges", "bytes")
        Regex("bytes=(\\d+)-(\\d*)").matchEntire(exchange.requestHeaders.getFirst("Range").orEmpty().trim())?.let { range ->
            start = range.groupValues[1].toLong()
            end = range.groupValues[2].toLongOrNull()?.coerceAtMost(length - 1) ?: (length - 1)
            if (start >= length || end < start) {
                exchange.responseHeaders.set("Content-Range", "bytes */$length")
                return exchange.reply(416)
            }
            status = 206
            exchange.responseHeaders.set("Content-Range", "bytes $start-$end/$length")
        }
        exchange.responseHeaders.set("Content-Type", "application/octet-stream")
        val size = end - start + 1
        exchange.sendResponseHeaders(status, if (size > 0) size else -1)
        RandomAccessFile(file, "r").use { input ->
            input.seek(start)
            val buffer = ByteArray(64 * 1024)
            var left = size
            while (left > 0) {
                val read = input.read(buffer, 0, minOf(buffer.size.toLong(), left).toInt())
                if (read < 0) break
                exchange.responseBody.write(buffer, 0, read)
                left -= read
            }
        }
    }
}

internal fun HttpExchange.reply(status: Int, body: ByteArray = ByteArray(0), type: String = "text/plain; charset=utf-8") {
    if (body.isNotEmpty()) responseHeaders.set("Content-Type", type)
    sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
    responseBody.write(body)
}

internal fun HttpExchange.reply(status: Int, text: String) = reply(status, text.toByteArray())

internal fun HttpExchange.json(status: Int, value: Any) =
    reply(status, value.toString().toByteArray(), "application/json; charset=utf-8")

internal fun HttpExchange.query(): Map<String, String> = requestURI.rawQuery.orEmpty().split('&')
    .filter { it.isNotEmpty() }
    .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
