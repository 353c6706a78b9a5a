package dev.synevan

import java.io.File
import java.net.URI
import java.util.Properties

/**
 * Fetches the Gradle distribution a wrapper names into a cache shared by all runs (resumable and
 * checked, through RuntimeDownloader) and points the wrapper at that local copy, so each run's
 * fresh Gradle home does not download it again.
 */
class GradleDistributionProvisioner(private val cacheDir: File) {
    /** A root without wrapper properties, or with a distribution that isn't http(s), is left alone. */
    fun prepare(root: File) {
        val file = File(root, "gradle/wrapper/gradle-wrapper.properties")
        if (!file.isFile) return
        val properties = Properties().apply { file.inputStream().use(::load) }
        val url = properties.getProperty("distributionUrl")?.trim() ?: return
        val scheme = URI(url).scheme?.lowercase()
        if (scheme != "http" && scheme != "https") return
        val name = URI(url).path.orEmpty().substringAfterLast('/')
        require(name.isNotBlank() && name != "." && name != "..") { "Invalid Gradle distribution URL: $url" }
        val cached = RuntimeDownloader().download(
            url,
            File(cacheDir, name),
            properties.getProperty("distributionSha256Sum")?.trim()?.takeIf(String::isNotEmpty),
        )
        properties.setProperty("distributionUrl", "file:${cached.absolutePath}")
        file.outputStream().use { properties.store(it, null) }
    }
}
