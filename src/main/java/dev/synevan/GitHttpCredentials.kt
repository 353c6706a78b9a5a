/*
 * Holds a username and secret for HTTP Git access, builds a JGit username/password provider from
 * them, and masks the secret in toString and redact.
 */
package dev.synevan

import org.eclipse.jgit.transport.CredentialsProvider
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider

class GitHttpCredentials(
    val username: String,
    private val secret: String,
) {
    fun provider(): CredentialsProvider =
        UsernamePasswordCredentialsProvider(username.ifBlank { "synevan" }, secret)

    override fun toString(): String = "GitHttpCredentials(username=${username.ifBlank { "synevan" }}, secret=***)"

    fun redact(text: String): String =
        if (secret.isBlank()) text else text.replace(secret, "***")

    companion object {
        // Returns null when the trimmed secret is blank; a null username becomes empty.
        fun optional(username: String?, secret: String?): GitHttpCredentials? {
            val clean = secret?.trim().orEmpty()
            if (clean.isBlank()) return null
            return GitHttpCredentials(username?.trim().orEmpty(), clean)
        }
    }
}
