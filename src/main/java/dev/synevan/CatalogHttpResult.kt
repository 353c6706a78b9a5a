/*
 * Holds an HTTP status code, with an optional body and ETag that are both null by default.
 */
package dev.synevan

data class CatalogHttpResult(
    val status: Int,
    val body: String? = null,
    val etag: String? = null,
)
