/*
 * Holds an icon bitmap with its resource path and an exactness flag.
 */
package dev.synevan

import android.graphics.Bitmap

data class SourceIconPreview(val bitmap: Bitmap, val resourcePath: String, val exactResource: Boolean)
