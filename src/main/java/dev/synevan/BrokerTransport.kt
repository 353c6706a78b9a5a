/*
 * A single-method transport that posts a string body to a URL and may throw IOException.
 */
package dev.synevan

import java.io.IOException

fun interface BrokerTransport {
    @Throws(IOException::class)
    fun post(url: String, body: String): BrokerHttpResponse
}
