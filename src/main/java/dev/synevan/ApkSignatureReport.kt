/*
 * Holds an APK's SHA-256, its signer certificate digests and the verified schemes.
 */
package dev.synevan

data class ApkSignatureReport(
    val apkSha256: String,
    val certificateSha256: List<String>,
    val schemes: List<String>,
)
