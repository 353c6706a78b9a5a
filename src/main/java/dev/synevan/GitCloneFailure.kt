/*
 * Turns a JGit transport error into a readable message when its text looks like an authentication
 * failure, worded by whether credentials were sent; any other error is returned unchanged.
 */
package dev.synevan

import org.eclipse.jgit.api.errors.TransportException

object GitCloneFailure {
    fun explain(failure: TransportException, hasCredentials: Boolean): Throwable {
        val message = failure.message.orEmpty().lowercase()
        // Case-insensitive substring checks, so a message containing "HTTP 403" counts as an auth
        // failure.
        val authFailure = message.contains("authentication") ||
            message.contains("not authorized") ||
            message.contains("unauthorized") ||
            message.contains("401") ||
            message.contains("403")
        if (!authFailure) return failure
        return if (hasCredentials) {
            IllegalStateException(
                "Repository authentication failed. Sign in again or check repository access."
            )
        } else {
            IllegalStateException(
                "Repository requires authentication. Sign in with GitHub for private GitHub repositories."
            )
        }
    }
}
