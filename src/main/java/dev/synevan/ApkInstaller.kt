/*
 * Opens the system installer or a share chooser for an APK. The file is exposed through a
 * FileProvider content URI, and the receiving app is granted read permission on it.
 */
package dev.synevan

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File

object ApkInstaller {
    fun install(context: Context, apk: File) {
        // If this app may not install unknown apps, the user is sent to its settings page and the
        // install stops. Calling install again after permission is granted retries it.
        if (!context.packageManager.canRequestPackageInstalls()) {
            context.startActivity(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
            return
        }
        val uri = uri(context, apk)
        context.startActivity(Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        })
    }

    fun share(context: Context, apk: File) {
        context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply {
            type = "application/vnd.android.package-archive"
            putExtra(Intent.EXTRA_STREAM, uri(context, apk))
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }, "Share APK"))
    }

    /**
     * The authority is the package name plus ".files". It must match a FileProvider declared in
     * the manifest, or getUriForFile throws.
     */
    private fun uri(context: Context, apk: File): Uri =
        FileProvider.getUriForFile(context, "${context.packageName}.files", apk)
}
