// Stand-in for androidx.core's FileProvider (no registry here serves androidx.core): content URIs
// for files under the app's files folder, and the provider that serves them read-only.
package androidx.core.content

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import java.io.FileNotFoundException

open class FileProvider : ContentProvider() {
    override fun onCreate(): Boolean = true

    /**
     * Only .apk paths get a package-archive type; every other file is application/octet-stream,
     * while androidx's FileProvider picks the type from the file extension.
     */
    override fun getType(uri: Uri): String =
        if (uri.path.orEmpty().endsWith(".apk")) "application/vnd.android.package-archive" else "application/octet-stream"

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // Any mode but r is refused here; androidx's FileProvider also opens files for writing.
        if (mode != "r") throw SecurityException("Read-only provider: $mode")
        val file = fileFor(requireNotNull(context), uri)
        if (!file.isFile) throw FileNotFoundException(file.path)
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val file = fileFor(requireNotNull(context), uri)
        return MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf<Any>(file.name, file.length())) }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException("No external inserts")
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = throw UnsupportedOperationException("No external updates")
    /**
     * Refuses deletes, unlike androidx's FileProvider, which deletes the file and returns 1 or 0.
     */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = throw UnsupportedOperationException("No external deletes")

    companion object {
        @JvmStatic
        fun getUriForFile(context: Context, authority: String, file: File): Uri {
            requireNotNull(context.packageManager.resolveContentProvider(authority, 0)) { "No FileProvider for authority $authority" }
            val root = context.filesDir.canonicalFile
            val relative = file.canonicalFile.relativeTo(root).invariantSeparatorsPath
            require(!relative.startsWith("..")) { "Failed to find configured root that contains ${file.path}" }
            return Uri.Builder().scheme("content").authority(authority).appendPath("files").appendEncodedPath(Uri.encode(relative, "/")).build()
        }

        private fun fileFor(context: Context, uri: Uri): File {
            val segments = uri.pathSegments
            require(segments.firstOrNull() == "files") { "Unknown root in $uri" }
            val root = context.filesDir.canonicalFile
            val file = File(root, segments.drop(1).joinToString("/")).canonicalFile
            if (!file.path.startsWith(root.path + File.separator)) throw SecurityException("Outside the files folder: $uri")
            return file
        }
    }
}
