package dev.synevan

import java.io.IOException

/**
 * A probe that Gradle failed; output holds what Gradle printed, for classification.
 */
class GradleProbeException(message: String, val output: String) : IOException(message)
