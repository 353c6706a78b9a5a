/*
 * Creates a fresh login state and verifier, each 32 random bytes encoded as unpadded base64url,
 * which is 43 characters. The challenge is the unpadded base64url SHA-256 digest of the verifier's
 * ASCII bytes. Encoding the verifier as ASCII is lossless because base64url uses only ASCII
 * characters.
 */
package dev.synevan

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

object Pkce {
    fun create(random: SecureRandom = SecureRandom()): PendingGitHubAuth {
        val verifier = randomToken(random)
        val state = randomToken(random)
        val challenge =
            Base64.getUrlEncoder().withoutPadding()
                .encodeToString(MessageDigest.getInstance("SHA-256")
                    .digest(verifier.toByteArray(Charsets.US_ASCII)))
        return PendingGitHubAuth(state, verifier, challenge)
    }

    private fun randomToken(random: SecureRandom): String =
        ByteArray(32).also(random::nextBytes)
            .let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }
}
