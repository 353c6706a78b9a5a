/*
 * Tests GradleProbe against recorded Gradle runs. RecordedGradle keeps the command line it is
 * given and replays fixed output, so a test can check both the parsed tasks and Android modules
 * and how the wrapper was launched. A failing run must raise GradleProbeException carrying
 * Gradle's output. GradleDistributionProvisioner is also checked: it must point the wrapper
 * properties at a cached distribution whose checksum matches, and leave a file: URL alone.
 */
package dev.synevan

import java.io.File
import java.security.MessageDigest
import java.util.Properties
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class GradleProbeTest {
    @get:Rule val tmp = TemporaryFolder()

    /** Hands back what a Gradle run once printed, and keeps the command it was given. */
    private class RecordedGradle(private val result: ProcessResult) : CommandExecutor {
        var command = emptyList<String>()
        // Sends each output line to onOutput before returning the same result it was built with.
        override fun execute(command: List<String>, cwd: File, environment: Map<String, String>, onOutput: (String) -> Unit): ProcessResult {
            this.command = command
            result.output.lines().forEach(onOutput)
            return result
        }
    }

    /**
     * Runs the probe with the JDK at /jdk, java at /jdk/bin/java, a Gradle home under the temp
     * folder and no extra environment.
     */
    private fun probe(gradle: RecordedGradle, root: File, distributions: GradleDistributionProvisioner? = null) =
        GradleProbe(gradle, distributions).probe(root, File("/jdk"), File("/jdk/bin/java"), File(tmp.root, "home"), emptyMap())

    @Test
    fun parsesTasksAndAndroidModulesFromProbeOutput() {
        val root = tmp.newFolder("root")
        // Only SYNEVAN_ lines count. The duplicate task appears once in the result, empty
        // |-separated fields become null, and the :cut line, with too few fields, is left out.
        val gradle = RecordedGradle(ProcessResult(0, """
            > Configure project :app
            SYNEVAN_TASK :help
            SYNEVAN_TASK :app:assembleDebug
            SYNEVAN_TASK :app:assembleDebug
            SYNEVAN_ANDROID :app|34|34.0.0|||false
            SYNEVAN_ANDROID :native||35.0.0|27.0.12077973|3.22.1|true
            SYNEVAN_ANDROID :cut|34
        """.trimIndent()))

        val result = probe(gradle, root)

        assertEquals(listOf(":help", ":app:assembleDebug"), result.tasks.map { it.path })
        assertEquals(listOf(
            AndroidProjectMetadata(":app", 34, "34.0.0", null, null, false),
            AndroidProjectMetadata(":native", null, "35.0.0", "27.0.12077973", "3.22.1", true),
        ), result.androidProjects)
        // The init script is the second-to-last argument, just before the synevanProbe task name.
        val script = File(gradle.command[gradle.command.size - 2])
        // java runs the wrapper jar directly with the JDK and user home passed as system
        // properties, with no daemon and quiet output.
        assertEquals(listOf("/jdk/bin/java", "-Dorg.gradle.java.home=/jdk", "-Duser.home=${tmp.root}/home",
            "-classpath", "$root/gradle/wrapper/gradle-wrapper.jar", "org.gradle.wrapper.GradleWrapperMain",
            "--no-daemon", "--quiet", "--init-script", script.path, "synevanProbe"), gradle.command)
        assertTrue(script.readText().contains("tasks.register('synevanProbe')"))
    }

    @Test
    fun failedProbeCarriesGradleOutput() {
        val output = "FAILURE: Build failed with an exception.\nFailed to find target with hash string 'android-34'"
        val failure = assertThrows(GradleProbeException::class.java) {
            probe(RecordedGradle(ProcessResult(1, output)), tmp.newFolder("root"))
        }
        // The exception keeps Gradle's full output, including the missing-platform line.
        assertEquals(output, failure.output)
    }

    @Test
    fun cachedDistributionIsReusedAndWrapperPointedAtIt() {
        val root = tmp.newFolder("root")
        val cache = tmp.newFolder("cache")
        val zip = File(cache, "gradle-8.7-bin.zip").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        // Lowercase hex SHA-256 of the fake zip, so distributionSha256Sum matches the cached file.
        val sha = MessageDigest.getInstance("SHA-256").digest(zip.readBytes()).joinToString("") { "%02x".format(it) }
        val properties = File(root, "gradle/wrapper/gradle-wrapper.properties").apply {
            parentFile.mkdirs()
            writeText("distributionBase=GRADLE_USER_HOME\n" +
                "distributionUrl=https\\://services.gradle.org/distributions/gradle-8.7-bin.zip\n" +
                "distributionSha256Sum=$sha\n")
        }
        // Loads the file again on each call, so every assertion sees what is on disk.
        fun read() = Properties().apply { properties.inputStream().use(::load) }

        // No server answers here: only the cached copy can satisfy the probe's prepare step.
        probe(RecordedGradle(ProcessResult(0, "")), root, GradleDistributionProvisioner(cache))
        assertEquals("file:${zip.absolutePath}", read().getProperty("distributionUrl"))
        assertEquals("GRADLE_USER_HOME", read().getProperty("distributionBase"))
        // Properties files escape the colon, so the raw text reads file\: while the loaded value
        // reads file:.
        assertTrue(properties.readText().contains("distributionUrl=file\\:"))

        // A file: URL already points at a local copy and is left as it is.
        zip.delete()
        // Runs prepare again after the zip is deleted; the URL is already file:, so it is kept.
        GradleDistributionProvisioner(cache).prepare(root)
        assertEquals("file:${zip.absolutePath}", read().getProperty("distributionUrl"))
    }
}
