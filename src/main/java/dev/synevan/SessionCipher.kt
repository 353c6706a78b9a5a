/*
 * Converts session strings to and from an encrypted string form.
 */
package dev.synevan

interface SessionCipher {
    fun encrypt(plaintext: String): String
    fun decrypt(ciphertext: String): String
}
