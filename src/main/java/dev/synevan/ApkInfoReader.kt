/*
 * Reads the label, package, version, size and whether signing data is present from an APK file
 * without installing it. Returns null if the file is missing, empty or unparsable, or if any step
 * throws.
 */
package dev.synevan

import android.content.pm.PackageManager
import android.os.Build
import java.io.File

object ApkInfoReader {
    fun read(pm: PackageManager, apk: File): ApkInfo? = runCatching {
        if (!apk.isFile || apk.length() <= 0) return null
        // API 28 added signing-certificate flags. Older releases use the deprecated signatures
        // flag instead.
        val flags = if (Build.VERSION.SDK_INT >= 28) {
            PackageManager.GET_META_DATA or PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            @Suppress("DEPRECATION") (PackageManager.GET_META_DATA or PackageManager.GET_SIGNATURES)
        }
        val info = pm.getPackageArchiveInfo(apk.absolutePath, flags) ?: return null
        val app = info.applicationInfo ?: return null
        // getApplicationLabel loads resources from sourceDir, so both paths are pointed at the
        // archive before the label is requested.
        app.sourceDir = apk.absolutePath
        app.publicSourceDir = apk.absolutePath
        ApkInfo(
            label = pm.getApplicationLabel(app)?.toString()?.takeIf(String::isNotBlank) ?: info.packageName,
            packageName = info.packageName,
            version = info.versionName ?: "?",
            sizeBytes = apk.length(),
            signed = if (Build.VERSION.SDK_INT >= 28) {
                info.signingInfo != null
            } else {
                @Suppress("DEPRECATION") info.signatures?.isNotEmpty() == true
            },
        )
    }.getOrNull()
}
