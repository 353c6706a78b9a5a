package dev.synevan

import java.io.File
import org.eclipse.jgit.api.Git
import org.eclipse.jgit.api.errors.TransportException

class JGitCloner {
    /** Returns the work tree; a transport failure is explained as an auth problem where it is one. */
    fun clone(url: String, destination: File, credentials: GitHttpCredentials?): File {
        val command = Git.cloneRepository()
            .setURI(url)
            .setDirectory(destination)
            .setCloneSubmodules(true)
        credentials?.let { command.setCredentialsProvider(it.provider()) }
        try {
            command.call().use { git -> return git.repository.workTree }
        } catch (failure: TransportException) {
            throw GitCloneFailure.explain(failure, hasCredentials = credentials != null)
        }
    }
}
