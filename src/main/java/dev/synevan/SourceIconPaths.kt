/*
 * Finds an app's launcher icon among a repository's file paths. Matching manifests under src/main
 * are ranked, the first android:icon mipmap or drawable reference is read from a manifest's text,
 * and resource files with that name under the module's res folder are ranked as candidates. Every
 * path must pass safePath, so absolute paths, dot or empty segments and unlisted characters are
 * dropped.
 */
package dev.synevan

internal object SourceIconPaths {
    private val validPath = Regex("[A-Za-z0-9_.+@/-]{1,300}")
    private val manifestRoot = Regex("(^|.*/)src/main/AndroidManifest[.]xml$")
    private val iconAttribute = Regex("android:icon\\s*=\\s*[\"']@(mipmap|drawable)/([A-Za-z0-9_]+)[\"']")

    /**
     * Rejects a leading slash, "." or ".." segments and empty segments such as "a//b"; the regex
     * also caps length at 300 characters.
     */
    fun safePath(path: String): Boolean =
        validPath.matches(path) && !path.startsWith('/') && path.split('/').none { it == "." || it == ".." || it.isBlank() }

    fun manifests(paths: Collection<String>): List<String> = paths
        .filter { safePath(it) && manifestRoot.matches(it) }
        .sortedWith(compareBy<String> {
            // Rank: "app/src/main/AndroidManifest.xml" first, then paths containing "/demo/" or
            // "/sample/", then the rest; ties go to fewer slashes, then alphabetical order.
            when {
                it == "app/src/main/AndroidManifest.xml" -> 0
                "/sample/" in it || "/demo/" in it -> 1
                else -> 2
            }
        }.thenBy { it.count { char -> char == '/' } }.thenBy { it })

    fun manifest(paths: Collection<String>): String? = manifests(paths).firstOrNull()

    fun icon(manifestPath: String, manifestXml: String): SourceIconReference? {
        // Manifest text longer than 65,536 characters yields null.
        if (!safePath(manifestPath) || !manifestRoot.matches(manifestPath) || manifestXml.length > 65_536) return null
        val match = iconAttribute.find(manifestXml) ?: return null
        // "app/src/main/AndroidManifest.xml" gives resourceRoot "app/src/main/res/".
        val moduleRoot = manifestPath.removeSuffix("AndroidManifest.xml")
        return SourceIconReference(match.groupValues[1], match.groupValues[2], "${moduleRoot}res/")
    }

    fun candidates(paths: Collection<String>, reference: SourceIconReference): List<String> =
        paths.filter {
            safePath(it) && it.startsWith(reference.resourceRoot) &&
                Regex("^(mipmap|drawable)(-[A-Za-z0-9-]+)?/").containsMatchIn(it.removePrefix(reference.resourceRoot)) &&
                it.substringAfterLast('/').substringBeforeLast('.') == reference.name &&
                it.substringAfterLast('.') in listOf("xml", "png", "webp")
        }.sortedWith(compareBy<String> {
            val folder = it.removePrefix(reference.resourceRoot).substringBefore('/')
            when {
                // XML in anydpi folders ranks first, PNG or WebP next, other XML last.
                it.substringAfterLast('.') == "xml" && "anydpi" in folder -> 0
                it.substringAfterLast('.') in listOf("png", "webp") -> 1
                else -> 2
            }
        }.thenBy {
            val folder = it.removePrefix(reference.resourceRoot).substringBefore('/')
            // Longer density names are checked first because "xxxhdpi" also contains "xxhdpi",
            // "xhdpi" and "hdpi".
            when {
                "xxxhdpi" in folder -> 0
                "xxhdpi" in folder -> 1
                "xhdpi" in folder -> 2
                "hdpi" in folder -> 3
                "mdpi" in folder -> 4
                else -> 5
            }
        }.thenBy { it })

    fun referencedDrawable(paths: Collection<String>, resourceRoot: String, reference: String): List<String> {
        // Only a whole "@drawable/name" or "@mipmap/name" string matches; anything else returns an
        // empty list.
        val match = Regex("^@(drawable|mipmap)/([A-Za-z0-9_]+)$").matchEntire(reference) ?: return emptyList()
        return candidates(paths, SourceIconReference(match.groupValues[1], match.groupValues[2], resourceRoot))
    }
}
