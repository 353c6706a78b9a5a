/*
 * Returns repository summaries for a query string, which defaults to empty.
 */
package dev.synevan

interface RepositoryCatalog {
    fun list(query: String = ""): List<RepositorySummary>
}
