package dev.synevan

import java.io.InputStream
import java.io.InterruptedIOException
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URL
import java.security.SecureRandom
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManager
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import org.eclipse.jgit.transport.http.HttpConnection
import org.eclipse.jgit.transport.http.HttpConnectionFactory

/**
 * JGit's HTTP transport over the JDK's connections, keeping each one it opens so that a cancel
 * from another thread can disconnect them: that closes the socket and unblocks a stalled read.
 */
class CancelableHttpConnectionFactory : HttpConnectionFactory {
    private val open = mutableListOf<HttpURLConnection>()
    private var cancelled = false

    override fun create(url: URL): HttpConnection = create(url, null)

    override fun create(url: URL, proxy: Proxy?): HttpConnection = synchronized(this) {
        if (cancelled) throw InterruptedIOException("Git transfer cancelled")
        val connection = (if (proxy == null) url.openConnection() else url.openConnection(proxy))
            as HttpURLConnection
        open += connection
        Connection(connection)
    }

    /** Disconnects every connection made so far and refuses new ones until [reset]. */
    fun cancelAll() {
        val connections = synchronized(this) {
            cancelled = true
            open.toList().also { open.clear() }
        }
        connections.forEach(HttpURLConnection::disconnect)
    }

    fun reset(): Unit = synchronized(this) {
        cancelled = false
        open.clear()
    }

    private inner class Connection(private val c: HttpURLConnection) : HttpConnection {
        override fun getResponseCode(): Int = c.responseCode
        override fun getURL(): URL = c.url
        override fun getResponseMessage(): String? = c.responseMessage
        override fun getHeaderFields(): Map<String, List<String>> = c.headerFields
        override fun setRequestProperty(key: String, value: String) = c.setRequestProperty(key, value)
        override fun setRequestMethod(method: String) { c.requestMethod = method }
        override fun setUseCaches(usecaches: Boolean) { c.useCaches = usecaches }
        override fun setConnectTimeout(timeout: Int) { c.connectTimeout = timeout }
        override fun setReadTimeout(timeout: Int) { c.readTimeout = timeout }
        override fun getContentType(): String? = c.contentType
        override fun getInputStream(): InputStream = c.inputStream
        override fun getHeaderField(name: String): String? = c.getHeaderField(name)
        // Header names are matched ignoring case, as JGit's own JDK connection does.
        override fun getHeaderFields(name: String): List<String> =
            c.headerFields.entries.filter { name.equals(it.key, ignoreCase = true) }.flatMap { it.value }
        override fun getContentLength(): Int = c.contentLength
        override fun setInstanceFollowRedirects(followRedirects: Boolean) { c.instanceFollowRedirects = followRedirects }
        override fun setDoOutput(dooutput: Boolean) { c.doOutput = dooutput }
        override fun setFixedLengthStreamingMode(contentLength: Int) = c.setFixedLengthStreamingMode(contentLength)
        override fun getOutputStream(): OutputStream = c.outputStream
        override fun setChunkedStreamingMode(chunklen: Int) = c.setChunkedStreamingMode(chunklen)
        override fun getRequestMethod(): String = c.requestMethod
        override fun usingProxy(): Boolean = c.usingProxy()

        override fun connect() {
            if (synchronized(this@CancelableHttpConnectionFactory) { cancelled }) {
                throw InterruptedIOException("Git transfer cancelled")
            }
            c.connect()
        }

        override fun configure(km: Array<KeyManager>?, tm: Array<TrustManager>?, random: SecureRandom?) {
            val https = c as? HttpsURLConnection ?: return
            https.sslSocketFactory = SSLContext.getInstance("TLS").apply { init(km, tm, random) }.socketFactory
        }

        override fun setHostnameVerifier(hostnameverifier: HostnameVerifier) {
            (c as? HttpsURLConnection)?.hostnameVerifier = hostnameverifier
        }
    }
}
