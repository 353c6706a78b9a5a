/*
 * A File callback that ignores its argument and always returns null.
 */
package dev.synevan

import java.io.File

internal object NoOpFileFunction : (File) -> Nothing? { override fun invoke(file: File): Nothing? = null }
