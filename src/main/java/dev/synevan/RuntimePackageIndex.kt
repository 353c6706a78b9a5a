/*
 * Parses a JSON runtime package index into descriptors. A required key that is missing throws
 * JSONException. Unknown kinds, unknown formats and malformed hashes throw other exceptions and
 * abort the whole parse, so one bad entry rejects the index. Optional keys become null when they
 * are blank or absent.
 */
package dev.synevan

import org.json.JSONException
import org.json.JSONObject

data class RuntimePackageIndex(
    val schemaVersion: Int,
    val packages: List<RuntimePackageDescriptor>,
) {
    companion object {
        @Throws(JSONException::class)
        fun parse(json: String): RuntimePackageIndex {
            val root = JSONObject(json)
            // The packages list is built before schemaVersion is read, because named arguments are
            // evaluated in the order written.
            val packages = root.getJSONArray("packages")
            return RuntimePackageIndex(
                packages = buildList {
                    for (index in 0 until packages.length()) {
                        val item = packages.getJSONObject(index)
                        add(
                            RuntimePackageDescriptor(
                                id = item.getString("id"),
                                kind = RuntimePackageKind.valueOf(item.getString("kind").uppercase()),
                                version = item.optString("version").ifBlank { null },
                                hostAbi = item.optString("hostAbi").ifBlank { null },
                                url = item.getString("url"),
                                format = when (item.getString("format").lowercase()) {
                                    "zip" -> ArchiveFormat.ZIP
                                    "tar_xz" -> ArchiveFormat.TAR_XZ
                                    else -> error("Unsupported runtime archive format: ${item.getString("format")}")
                                },
                                target = item.getString("target"),
                                compatVersion = item.optString("compatVersion").ifBlank { null },
                                sha256 = item.optString("sha256").ifBlank { null }?.lowercase()?.also {
                                    require(Regex("[0-9a-f]{64}").matches(it)) { "Invalid sha256 for ${item.getString("id")}" }
                                },
                            ),
                        )
                    }
                },
                schemaVersion = root.getInt("schemaVersion"),
            )
        }
    }
}
