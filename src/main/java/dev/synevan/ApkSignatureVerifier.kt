/*
 * Verifies an APK's signatures with apksig and reports the file digest, each signer certificate's
 * digest and which schemes verified. A missing or empty file fails with IllegalArgumentException.
 * Verifier errors, invalid signatures or no recognized scheme fail with IllegalStateException.
 */
package dev.synevan

import java.io.File
import java.security.MessageDigest

class ApkSignatureVerifier {
    fun verify(apk: File): ApkSignatureReport {
        require(apk.isFile && apk.length() > 0) { "Missing APK to verify" }
        val result = try {
            com.android.apksig.ApkVerifier.Builder(apk).build().verify()
        } catch (error: Exception) {
            throw IllegalStateException("APK signature could not be verified", error)
        }
        check(result.isVerified && result.signerCertificates.isNotEmpty()) {
            "APK signature invalid or missing"
        }
        val schemes = buildList {
            if (result.isVerifiedUsingV1Scheme) add("v1")
            if (result.isVerifiedUsingV2Scheme) add("v2")
            if (result.isVerifiedUsingV3Scheme) add("v3")
            if (result.isVerifiedUsingV31Scheme) add("v3.1")
        }
        check(schemes.isNotEmpty()) { "No recognized verified APK signature scheme" }
        return ApkSignatureReport(
            apkSha256 = apk.sha256(),
            certificateSha256 = result.signerCertificates.map { it.encoded.sha256Bytes() },
            schemes = schemes,
        )
    }

    /**
     * Streams the file in 64 KiB chunks, so large APKs are hashed without loading them whole into
     * memory.
     */
    private fun File.sha256(): String {
        val md = MessageDigest.getInstance("SHA-256")
        inputStream().buffered().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                md.update(buffer, 0, read)
            }
        }
        return md.digest().hex()
    }

    private fun ByteArray.sha256Bytes(): String = MessageDigest.getInstance("SHA-256").digest(this).hex()

    /**
     * Masking with 0xff makes negative bytes print as two hex digits. For example, -1 becomes ff
     * rather than a sign-extended value.
     */
    private fun ByteArray.hex(): String = joinToString(separator = "") { byte -> "%02x".format(byte.toInt() and 0xff) }
}
