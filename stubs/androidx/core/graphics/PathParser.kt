// Stand-in for androidx.core's PathParser (no registry here serves androidx.core): hands on to the
// platform's parser of SVG path data.
package androidx.core.graphics

import android.graphics.Path

object PathParser {
    @JvmStatic
    fun createPathFromPathData(pathData: String): Path? = android.util.PathParser.createPathFromPathData(pathData)
}
