package dev.synevan

/**
 * A task path as Gradle prints it, for example ":app:assembleDebug".
 */
data class GradleTaskInfo(val path: String)
