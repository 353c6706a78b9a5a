/*
 * A fun interface, so a lambda can turn a source id and an acquired repository into a
 * BuildWorkspace.
 */
package dev.synevan

import java.io.File
import java.io.IOException
import java.security.NoSuchAlgorithmException

fun interface BuildWorkspaceFactory {
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun prepare(sourceId: String, acquiredRepo: File): BuildWorkspace
}
