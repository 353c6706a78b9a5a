/*
 * Carries one broker HTTP reply as its status code and body text.
 */
package dev.synevan

data class BrokerHttpResponse(val statusCode: Int, val body: String)
