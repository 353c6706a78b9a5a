/*
 * Accepts a saved APK only if every check passes: a canonical run id, a location directly under
 * that run's artifact directory, a passing receipt naming its exact path, a matching SHA-256 and
 * unchanged signer certificates; any failure throws, and success returns the canonical file.
 */
package dev.synevan

import java.io.File
import java.util.UUID
import org.json.JSONObject

/** Validates a saved APK against its build receipt. */
class SavedArtifactVerifier(
    private val builds: File,
    private val verifySignature: (File) -> ApkSignatureReport = ApkSignatureVerifier()::verify
) {
    fun verify(runId: String, selected: File): File {
        // Round-tripping rejects non-canonical ids, such as uppercase ones, before they reach the
        // paths below.
        require(UUID.fromString(runId).toString() == runId) { "Invalid build identifier" }
        check(selected.isFile && selected.length() > 0L && selected.extension.equals("apk", true)) { "Saved APK no longer exists" }
        val root = File(builds, "artifacts/$runId").canonicalFile
        val apk = selected.canonicalFile
        // Canonical paths resolve symlinks and "..", so only direct children of the run directory
        // pass.
        check(apk.parentFile == root) { "APK is outside its saved build directory" }
        val receiptFile = File(builds, "receipts/run-$runId.json")
        check(receiptFile.isFile) { "Missing build receipt" }
        val receipt = JSONObject(receiptFile.readText())
        check(receipt.optString("runId") == runId && receipt.optString("result") == "PASS" &&
            receipt.optString("artifactPath") == apk.path) { "Build receipt does not match this saved APK" }
        val expectedSha = receipt.optString("artifactSha256")
        // A missing key gives an empty string, which fails this check.
        check(expectedSha.matches(Regex("[0-9a-f]{64}"))) { "Older build has no verified APK checksum; rebuild to upgrade" }
        check(BuildArtifactStore.sha256(apk) == expectedSha) { "Saved APK has changed since the build" }
        // The signature report must describe the same file and the signer certificates recorded at build time.
        val report = verifySignature(apk)
        check(report.apkSha256 == expectedSha) { "Saved APK signature verification digest mismatch" }
        val expectedCertificates = receipt.optJSONArray("certificateSha256")
        val expectedList = if (expectedCertificates == null) emptyList() else List(expectedCertificates.length()) { index -> expectedCertificates.getString(index) }
        // An absent or empty receipt list fails, and list equality is order-sensitive.
        check(expectedList.isNotEmpty() && expectedList == report.certificateSha256) { "APK signing identity has changed" }
        return apk
    }
}
