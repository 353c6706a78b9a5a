package dev.synevan

import java.io.File

/**
 * Asks a Gradle root, through its own wrapper, for its tasks and the toolchain each Android
 * module wants. The init script prints one tagged line a fact; every other line is Gradle's own.
 */
class GradleProbe(
    private val executor: CommandExecutor,
    private val distributions: GradleDistributionProvisioner? = null,
) : GradleTaskProber {
    override fun probe(
        root: File,
        javaHome: File,
        javaBinary: File,
        home: File,
        env: Map<String, String>,
        onOutput: (String) -> Unit,
    ): GradleProbeResult {
        distributions?.prepare(root)
        // The script lives in the run's home, outside the clone, so the work tree stays as cloned.
        val script = File(home, "synevan-probe.init.gradle")
        check(home.isDirectory || home.mkdirs()) { "Cannot create Gradle home: $home" }
        script.writeText(INIT_SCRIPT)
        val command = listOf(
            javaBinary.absolutePath,
            "-Dorg.gradle.java.home=${javaHome.absolutePath}",
            "-Duser.home=${home.absolutePath}",
            "-classpath",
            File(root, "gradle/wrapper/gradle-wrapper.jar").absolutePath,
            "org.gradle.wrapper.GradleWrapperMain",
            "--no-daemon",
            "--quiet",
            "--init-script",
            script.absolutePath,
            "synevanProbe",
        )
        val result = executor.execute(command, root, env, onOutput)
        if (result.exitCode != 0) {
            throw GradleProbeException(
                "Gradle probe failed with exit ${result.exitCode} in ${root.name}",
                result.output,
            )
        }
        return parse(root, result.output)
    }

    private fun parse(root: File, output: String): GradleProbeResult {
        val tasks = mutableListOf<GradleTaskInfo>()
        val android = mutableListOf<AndroidProjectMetadata>()
        output.lineSequence().map(String::trim).forEach { line ->
            when {
                line.startsWith(TASK) -> line.removePrefix(TASK).trim()
                    .takeIf(String::isNotEmpty)?.let { tasks += GradleTaskInfo(it) }
                line.startsWith(ANDROID) -> {
                    val fields = line.removePrefix(ANDROID).split('|').map { it.trim().ifEmpty { null } }
                    if (fields.size == 6 && fields[0] != null) {
                        android += AndroidProjectMetadata(
                            modulePath = fields[0]!!,
                            compileSdk = fields[1]?.toIntOrNull(),
                            buildToolsVersion = fields[2],
                            ndkVersion = fields[3],
                            cmakeVersion = fields[4],
                            nativeBuildConfigured = fields[5] == "true",
                        )
                    }
                }
            }
        }
        return GradleProbeResult(root, tasks.distinct(), android)
    }

    private companion object {
        const val TASK = "SYNEVAN_TASK "
        const val ANDROID = "SYNEVAN_ANDROID "

        // Task names are read without realizing the tasks; "android-34" becomes 34, a preview
        // name such as "android-VanillaIceCream" stays empty.
        val INIT_SCRIPT = """
            rootProject {
                tasks.register('synevanProbe') {
                    doLast {
                        rootProject.allprojects.each { p ->
                            def prefix = p.path == ':' ? '' : p.path
                            p.tasks.names.each { println 'SYNEVAN_TASK ' + prefix + ':' + it }
                            def a = p.extensions.findByName('android')
                            if (a == null) return
                            def sdk = a.compileSdkVersion?.toString()?.replaceFirst(/^android-/, '')
                            def nb = a.externalNativeBuild
                            println 'SYNEVAN_ANDROID ' + [p.path, sdk?.isInteger() ? sdk : '',
                                a.buildToolsVersion ?: '', a.ndkVersion ?: '', nb.cmake.version ?: '',
                                nb.cmake.path != null || nb.ndkBuild.path != null].join('|')
                        }
                    }
                }
            }
        """.trimIndent() + "\n"
    }
}
