package dev.synevan

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONException
import org.json.JSONObject

/**
 * Trades an authorization code or a refresh token for a token set at the app's broker, which holds
 * the client secret the app cannot keep. Expiries in the reply are seconds from now.
 */
class GitHubAuthClient(
    private val transport: BrokerTransport = BrokerTransport { url, body -> postJson(url, body) },
    private val brokerUrl: String = GitHubAuthConfig.brokerUrl,
    private val clientId: String = GitHubAuthConfig.clientId,
    private val callbackUrl: String = GitHubAuthConfig.callbackUrl,
    private val nowEpochMs: () -> Long = System::currentTimeMillis,
) {
    fun exchange(code: String, verifier: String): GitHubTokenSet = request(
        JSONObject()
            .put("grant_type", "authorization_code")
            .put("code", code)
            .put("code_verifier", verifier)
            .put("client_id", clientId)
            .put("redirect_uri", callbackUrl),
    )

    fun refresh(refreshToken: String): GitHubTokenSet = request(
        JSONObject()
            .put("grant_type", "refresh_token")
            .put("refresh_token", refreshToken)
            .put("client_id", clientId),
    )

    private fun request(body: JSONObject): GitHubTokenSet {
        val response = try {
            transport.post(brokerUrl, body.toString())
        } catch (_: IOException) {
            throw GitHubAuthException("BROKER_UNAVAILABLE")
        }
        // Only a refused code or token is AUTH_REJECTED: the session layer clears the session on
        // that alone, and keeps it through any other failure.
        when (response.statusCode) {
            in 200..299 -> Unit
            400, 401 -> throw GitHubAuthException("AUTH_REJECTED")
            else -> throw GitHubAuthException("BROKER_UNAVAILABLE")
        }
        return try {
            val json = JSONObject(response.body)
            val now = nowEpochMs()
            GitHubTokenSet(
                accessToken = json.getString("access_token"),
                expiresAtEpochMs = now + json.getLong("expires_in") * 1_000L,
                refreshToken = json.getString("refresh_token"),
                refreshExpiresAtEpochMs = now + json.getLong("refresh_token_expires_in") * 1_000L,
                tokenType = json.getString("token_type"),
            )
        } catch (_: JSONException) {
            throw GitHubAuthException("BROKER_UNAVAILABLE")
        }
    }
}

private fun postJson(url: String, body: String): BrokerHttpResponse {
    val connection = URL(url).openConnection() as HttpURLConnection
    try {
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.connectTimeout = 15_000; connection.readTimeout = 30_000
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        connection.setRequestProperty("Accept", "application/json")
        connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
        val (status, text) = connection.statusAndBody()
        return BrokerHttpResponse(status, text)
    } finally { connection.disconnect() }
}
