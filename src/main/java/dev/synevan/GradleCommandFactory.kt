/*
 * Builds the argument list that starts the Gradle wrapper's main class directly with a given java
 * binary, setting Java home, user home and JVM arguments, and then runs one task without a daemon.
 * Because the result is a list and not a shell line, the JVM-argument string, spaces and all,
 * stays a single argument.
 */
package dev.synevan

import java.io.File

class GradleCommandFactory {
    fun create(
        projectRoot: File,
        javaHome: File,
        userHome: File,
        javaBinary: File,
        aapt2: File,
        task: String,
        resourcePlan: BuildResourcePlan,
        sqliteJdbcLibDir: File? = null
    ): List<String> {
        val wrapperJar = File(projectRoot, "gradle/wrapper/gradle-wrapper.jar")
        // The plan's Gradle JVM arguments are extended, when a native library directory is given,
        // with properties that point the SQLite JDBC driver at libsqlitejdbc.so in that directory.
        val effectiveJvmArgs = buildString {
            append(resourcePlan.gradleJvmArgs)
            if (sqliteJdbcLibDir != null) {
                append(" -Dorg.sqlite.lib.path=${sqliteJdbcLibDir.absolutePath}")
                append(" -Dorg.sqlite.lib.name=libsqlitejdbc.so")
            }
        }
        return listOf(
            javaBinary.absolutePath,
            "-Dorg.gradle.java.home=${javaHome.absolutePath}",
            "-Duser.home=${userHome.absolutePath}",
            "-Dorg.gradle.jvmargs=$effectiveJvmArgs",
            "-classpath",
            wrapperJar.absolutePath,
            "org.gradle.wrapper.GradleWrapperMain",
            "-Pandroid.aapt2FromMavenOverride=${aapt2.absolutePath}",
            "-Pkotlin.daemon.jvmargs=${resourcePlan.kotlinJvmArgs}",
            "--max-workers=${resourcePlan.maxWorkers}",
            "--no-daemon",
            "--stacktrace",
            task
        )
    }
}
