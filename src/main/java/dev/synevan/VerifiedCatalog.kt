/*
 * Holds curated repository entries parsed from a JSON document and answers text and trait queries
 * over them in memory. parse checks every entry and fails on the first bad one, so a catalog is
 * only constructed once all entries pass. load reads a stream and hands it to parse, while
 * fromRepos wraps an already-built list. The query methods never change state; an empty query or
 * trait returns the backing list itself.
 */
package dev.synevan

import java.io.InputStream
import org.json.JSONObject

/** The loaded curated catalog. Pure Kotlin: built from parsed JSON, queried in memory. */
class VerifiedCatalog(private val repos: List<VerifiedRepo>) {

    companion object {
        private const val MAX_ENTRIES = 200
        /**
         * Only lowercase hex matches, and matches() needs the whole string, so uppercase or
         * abbreviated commits are rejected.
         */
        private val COMMIT = Regex("[0-9a-f]{40}")

        fun parse(json: String): VerifiedCatalog {
            val root = JSONObject(json)
            // A missing schemaVersion counts as 1 and is accepted; any other value fails.
            require(root.optInt("schemaVersion", 1) == 1) { "Unsupported catalog schema" }
            val list = root.getJSONArray("repositories")
            require(list.length() <= MAX_ENTRIES) { "Too many catalog entries" }
            val seen = mutableSetOf<String>()
            val repos = ArrayList<VerifiedRepo>(list.length())
            for (i in 0 until list.length()) {
                val item = list.getJSONObject(i)
                val id = item.getString("id")
                // seen.add returns false when the id has already appeared, which fails the parse.
                require(seen.add(id)) { "Duplicate catalog id: $id" }
                val url = item.getString("url")
                require(url.startsWith("https://")) { "Catalog $id must use https, got: $url" }
                val commit = item.getString("commit")
                require(COMMIT.matches(commit)) { "Catalog $id must pin a 40-hex commit" }
                // A missing tier defaults to 1; values such as 0 or 3 fail the range check.
                val tier = item.optInt("tier", 1)
                require(tier in 1..2) { "Catalog $id tier must be 1..2" }
                val traits = mutableListOf<String>()
                val traitsArr = item.optJSONArray("traits")
                if (traitsArr != null) {
                    for (t in 0 until traitsArr.length()) traits.add(traitsArr.getString(t))
                }
                // Optional text fields default to empty strings, displayName falls back to the id
                // and expected to BUILD; stars stays null when absent or JSON null, rather than
                // becoming 0.
                repos.add(
                    VerifiedRepo(
                        id = id,
                        displayName = item.optString("displayName", id),
                        owner = item.optString("owner", ""),
                        name = item.optString("name", ""),
                        url = url,
                        commit = commit,
                        tier = tier,
                        expected = item.optString("expected", "BUILD"),
                        traits = traits,
                        size = item.optString("size", ""),
                        description = item.optString("description", ""),
                        buildNote = item.optString("buildNote", ""),
                        language = item.optString("language", ""),
                        stars = if (item.has("stars") && !item.isNull("stars")) item.optInt("stars", 0) else null,
                        updatedAt = item.optString("updated_at", ""),
                    ),
                )
            }
            return VerifiedCatalog(repos)
        }

        /**
         * The whole stream is read into one string, and use closes the reader even if parsing
         * throws.
         */
        fun load(stream: InputStream): VerifiedCatalog =
            stream.bufferedReader().use { parse(it.readText()) }

        /**
         * Build a catalog straight from already-parsed repos.
         * No tier/expectation filtering happens here.
         */
        fun fromRepos(repos: List<VerifiedRepo>): VerifiedCatalog =
            VerifiedCatalog(repos.toList())
    }

    /**
     * Returns the internal list, not a copy.
     */
    fun all(): List<VerifiedRepo> = repos

    /** Case-insensitive substring search across id/name/owner/description/traits. Empty query → all. */
    fun search(query: String): List<VerifiedRepo> {
        val q = query.trim().lowercase()
        // A whitespace-only query trims to empty and returns every entry.
        if (q.isEmpty()) return repos
        return repos.filter { r ->
            r.id.lowercase().contains(q) ||
                r.displayName.lowercase().contains(q) ||
                r.owner.lowercase().contains(q) ||
                r.name.lowercase().contains(q) ||
                r.ownerSlashName.lowercase().contains(q) ||
                r.description.lowercase().contains(q) ||
                r.traits.any { it.lowercase().contains(q) }
        }
    }

    fun withTrait(trait: String): List<VerifiedRepo> {
        val t = trait.trim().lowercase()
        if (t.isEmpty()) return repos
        // Traits must equal the argument ignoring case, unlike search's substring test, so "and"
        // does not select "android".
        return repos.filter { r -> r.traits.any { it.lowercase() == t } }
    }

    /**
     * Filter by trait AND match the query as a case-insensitive substring of
     * id, display name, owner/name or description. Empty query → unchanged.
     */
    fun searchWithTrait(query: String, trait: String): List<VerifiedRepo> {
        val t = trait.trim().lowercase()
        // Unlike search, trait tags are not text-matched below; owner and name are still reached
        // through ownerSlashName.
        val base = if (t.isEmpty()) repos else withTrait(t)
        val q = query.trim().lowercase()
        if (q.isEmpty()) return base
        return base.filter { r ->
            r.id.lowercase().contains(q) ||
                r.displayName.lowercase().contains(q) ||
                r.ownerSlashName.lowercase().contains(q) ||
                r.description.lowercase().contains(q)
        }
    }

    /** Distinct trait tags, sorted. */
    fun traits(): List<String> = repos.flatMap { it.traits }.distinct().sorted()
}
