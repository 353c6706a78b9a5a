/*
 * Runs structural checks on an APK. It must exist, have a case-insensitive .apk extension, be
 * non-empty, and open as a ZIP containing a non-directory AndroidManifest.xml. Each failure throws
 * IllegalStateException naming the file.
 */
package dev.synevan

import java.io.File
import java.io.IOException
import java.util.zip.ZipFile

class ApkVerifier {
    fun verify(apk: File) {
        check(apk.isFile) { "APK does not exist: ${apk.name}" }
        check(apk.extension.equals("apk", true)) { "Artifact is not an APK: ${apk.name}" }
        check(apk.length() > 0) { "APK is empty: ${apk.name}" }
        try {
            ZipFile(apk).use { zip ->
                val manifest = zip.getEntry("AndroidManifest.xml")
                check(manifest != null && !manifest.isDirectory) {
                    "APK is missing AndroidManifest.xml: ${apk.name}"
                }
            }
        } catch (error: IOException) {
            throw IllegalStateException("APK is not a readable ZIP: ${apk.name}", error)
        }
    }
}
