package dev.synevan

import java.net.HttpURLConnection
import java.net.URL

class HttpGitHubApiTransport : GitHubApiTransport {
    override fun get(url: String, headers: Map<String, String>): GitHubApiResponse {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 15_000; connection.readTimeout = 30_000
            headers.forEach(connection::setRequestProperty)
            val (status, body) = connection.statusAndBody()
            return GitHubApiResponse(status, body)
        } finally { connection.disconnect() }
    }
}

/**
 * Status and body for every status: an error status answers through errorStream, which is null
 * when the reply has no body.
 */
internal fun HttpURLConnection.statusAndBody(): Pair<Int, String> {
    val status = responseCode
    val stream = if (status >= 400) errorStream else inputStream
    return status to (stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: "")
}
