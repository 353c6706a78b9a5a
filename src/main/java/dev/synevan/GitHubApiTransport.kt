/*
 * Performs a GET with headers and returns status and body.
 */
package dev.synevan

interface GitHubApiTransport {
    fun get(url: String, headers: Map<String, String>): GitHubApiResponse
}
