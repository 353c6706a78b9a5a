/*
 * Adapts JGitCloner to a function value, returning the File that its clone call yields.
 */
package dev.synevan

import java.io.File

internal class CloneFunction(private val cloner: JGitCloner) : (String, File, GitHttpCredentials?) -> File {
    override fun invoke(url: String, destination: File, credentials: GitHttpCredentials?): File =
        cloner.clone(url, destination, credentials)
}
