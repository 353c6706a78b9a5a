/*
 * Adapts ApkVerifier to a function that takes the APK File to verify.
 */
package dev.synevan

import java.io.File

internal class VerifyFunction(private val verifier: ApkVerifier) : (File) -> Unit {
    override fun invoke(apk: File) = verifier.verify(apk)
}
