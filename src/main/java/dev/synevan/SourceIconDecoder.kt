/*
 * Renders a square preview bitmap of an app's launcher icon from repository source files fetched
 * through the client. decode reads up to eight manifests and resolves each one's icon reference.
 * It tries every candidate path through decodeAsset, which decodes PNG or WebP rasters itself and
 * hands XML roots to the vector or adaptive-icon code. Nested drawables and @color references call
 * back into decodeAsset and resolveColor, bounded by a shared visiting set and a depth limit. Each
 * result carries a Boolean that stays true only when every part could be drawn; a missing fill, an
 * unresolved background or an inline aapt resource makes the preview approximate.
 */
package dev.synevan

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import androidx.core.graphics.PathParser
import java.io.StringReader
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

/**
 * Every bitmap this class produces is size by size pixels, and raster decoding subsamples down to
 * no more than twice that size.
 */
class SourceIconDecoder(
    private val client: GitHubSourceIconClient,
    private val size: Int = 192,
) {
    /**
     * Returns the first preview that decodes. A failed fetch or render for one manifest or
     * candidate is swallowed and the next one is tried, and the result is null only when all of
     * them fail.
     */
    fun decode(repo: VerifiedRepo, paths: Set<String>): SourceIconPreview? {
        for (manifest in SourceIconPaths.manifests(paths).take(8)) {
            val xml = runCatching {
                client.file(repo, manifest, GitHubSourceIconClient.MAX_XML_BYTES).toString(Charsets.UTF_8)
            }.getOrNull() ?: continue
            val ref = SourceIconPaths.icon(manifest, xml)
            if (ref == null) {
                // The icon reference could not be resolved to repository files, but the manifest
                // names the platform default icon, so the system drawable is drawn at the preview
                // size and reported as exact.
                if (Regex("android:icon\\s*=\\s*[\"']@android:drawable/sym_def_app_icon[\"']").containsMatchIn(xml)) {
                    // If drawing the system drawable throws, runCatching swallows the error and
                    // the loop moves on to the next manifest.
                    runCatching {
                        val drawable = Resources.getSystem().getDrawable(
                            android.R.drawable.sym_def_app_icon,
                            null,
                        )
                        val output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
                        drawable.setBounds(0, 0, size, size)
                        drawable.draw(Canvas(output))
                        return SourceIconPreview(output, "@android:drawable/sym_def_app_icon", true)
                    }
                }
                continue
            }
            for (path in SourceIconPaths.candidates(paths, ref)) {
                val decoded = runCatching {
                    // Each candidate starts with an empty visiting set and depth 0, so recursion
                    // limits apply per top-level attempt.
                    decodeAsset(repo, paths, ref.resourceRoot, path, linkedSetOf(), 0)
                }.getOrNull() ?: continue
                return SourceIconPreview(decoded.first, path, decoded.second)
            }
        }
        return null
    }

    private fun decodeAsset(
        repo: VerifiedRepo,
        paths: Set<String>,
        root: String,
        path: String,
        visiting: MutableSet<String>,
        depth: Int,
    ): Pair<Bitmap, Boolean>? {
        // A depth above 4 stops chains longer than five levels. When add returns false, the path
        // is already on the current chain, so a cycle ends with null.
        if (depth > 4 || !visiting.add(path)) return null
        try {
            return when {
                // Raster images are always reported as exact.
                path.endsWith(".png", true) || path.endsWith(".webp", true) ->
                    raster(client.file(repo, path))?.let { it to true }
                path.endsWith(".xml", true) -> {
                    val xml = client.file(repo, path, GitHubSourceIconClient.MAX_XML_BYTES).toString(Charsets.UTF_8)
                    val parser = parse(xml)
                    // parse leaves the parser on the root start tag, so this is the root element's
                    // name.
                    when (parser.name) {
                        "vector" -> vector(parser, repo, paths, root)
                        "adaptive-icon" -> {
                            var foreground: String? = null
                            var background: String? = null
                            // Scans every start tag to the end of the document. If foreground or
                            // background appears more than once, the later one wins, and only its
                            // drawable attribute is read.
                            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                                if (parser.eventType != XmlPullParser.START_TAG) continue
                                when (parser.name) {
                                    "foreground" -> foreground = parser.attribute("drawable")
                                    "background" -> background = parser.attribute("drawable")
                                }
                            }
                            // Without a foreground drawable there is nothing to preview.
                            val intended = foreground ?: return null
                            val (foregroundBitmap, foregroundExact) = nestedDrawable(
                                repo,
                                paths,
                                root,
                                intended,
                                visiting,
                                depth + 1,
                            ) ?: return null
                            // The background is painted first and the foreground on top of it,
                            // each stretched over the full square.
                            val output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
                            val canvas = Canvas(output)
                            var exact = foregroundExact
                            when {
                                background == null -> exact = false
                                // A malformed hex value makes parseColor throw. The caller's
                                // runCatching then drops this whole asset, not just the
                                // background.
                                background.startsWith("#") -> canvas.drawColor(Color.parseColor(background))
                                background.startsWith("@color/") -> {
                                    val color = resolveColor(repo, paths, root, background.removePrefix("@color/"))
                                    if (color != null) canvas.drawColor(color) else exact = false
                                }
                                background.startsWith("@drawable/") || background.startsWith("@mipmap/") -> {
                                    // Shares the visiting set, so a background that points back to
                                    // this adaptive icon is rejected as a cycle.
                                    val nested = nestedDrawable(
                                        repo,
                                        paths,
                                        root,
                                        background,
                                        visiting,
                                        depth + 1,
                                    )
                                    if (nested != null) {
                                        canvas.drawBitmap(
                                            nested.first,
                                            null,
                                            RectF(0f, 0f, size.toFloat(), size.toFloat()),
                                            Paint(Paint.FILTER_BITMAP_FLAG),
                                        )
                                        // The composite stays exact only when both layers are
                                        // exact.
                                        exact = exact && nested.second
                                    } else {
                                        exact = false
                                    }
                                }
                                else -> exact = false
                            }
                            canvas.drawBitmap(
                                foregroundBitmap,
                                null,
                                RectF(0f, 0f, size.toFloat(), size.toFloat()),
                                Paint(Paint.FILTER_BITMAP_FLAG),
                            )
                            output to exact
                        }
                        else -> null
                    }
                }
                else -> null
            }
        } finally {
            // Removing the path in finally limits the set to the current chain. Without this, a
            // foreground and background that reference the same file would wrongly be treated as a
            // cycle.
            visiting.remove(path)
        }
    }

    /**
     * Tries each file the reference resolves to, in order, and returns the first one that decodes.
     * Exceptions from one file are swallowed so the next can be tried.
     */
    private fun nestedDrawable(
        repo: VerifiedRepo,
        paths: Set<String>,
        root: String,
        intended: String,
        visiting: MutableSet<String>,
        depth: Int,
    ): Pair<Bitmap, Boolean>? = SourceIconPaths.referencedDrawable(paths, root, intended).firstNotNullOfOrNull { path ->
        runCatching { decodeAsset(repo, paths, root, path, visiting, depth) }.getOrNull()
    }

    private fun raster(raw: ByteArray): Bitmap? {
        // The first pass reads only the dimensions. An undecodable stream leaves them
        // non-positive, so the range check below rejects it.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(raw, 0, raw.size, bounds)
        if (bounds.outWidth !in 1..8192 || bounds.outHeight !in 1..8192) return null
        var sample = 1
        // Doubles the sample factor until both sides fit within twice size. With size 192, a 1024
        // by 1024 image goes through 1 and 2 and stops at 4, so it decodes at 256 by 256.
        while (
            bounds.outWidth / sample > size * 2 ||
            bounds.outHeight / sample > size * 2
        ) sample *= 2
        val source = BitmapFactory.decodeByteArray(
            raw,
            0,
            raw.size,
            BitmapFactory.Options().apply { inSampleSize = sample },
        ) ?: return null
        val output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        // Fits the image inside the square with its aspect ratio kept. A 256 by 128 source gives
        // ratio min(0.75, 1.5) = 0.75, so it is drawn at 192 by 96 and starts 48 pixels from the
        // top.
        val ratio = minOf(size.toFloat() / source.width, size.toFloat() / source.height)
        val width = source.width * ratio
        val height = source.height * ratio
        canvas.drawBitmap(
            source,
            null,
            RectF((size - width) / 2, (size - height) / 2, (size + width) / 2, (size + height) / 2),
            Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG),
        )
        // Only the intermediate decode is recycled. The returned bitmap is a separate copy drawn
        // onto its own canvas.
        source.recycle()
        return output
    }

    private fun vector(
        parser: XmlPullParser,
        repo: VerifiedRepo,
        paths: Set<String>,
        root: String,
    ): Pair<Bitmap, Boolean>? {
        val width = parser.attribute("viewportWidth")?.toFloatOrNull() ?: return null
        val height = parser.attribute("viewportHeight")?.toFloatOrNull() ?: return null
        if (width !in 1f..4096f || height !in 1f..4096f) return null
        val output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        // The viewport is stretched to the square, not fitted. A 24 by 48 viewport at size 192
        // scales x by 8 and y by 4.
        canvas.scale(size / width, size / height)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        var count = 0
        var exact = true
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            when (parser.eventType) {
                XmlPullParser.START_TAG -> when (parser.name) {
                    "group" -> {
                        // Each save is paired with the restore on the matching group end tag. The
                        // group's transforms are applied in this order: translate, rotate about
                        // the pivot, then scale about the pivot.
                        canvas.save()
                        val pivotX = parser.attribute("pivotX")?.toFloatOrNull() ?: 0f
                        val pivotY = parser.attribute("pivotY")?.toFloatOrNull() ?: 0f
                        canvas.translate(
                            parser.attribute("translateX")?.toFloatOrNull() ?: 0f,
                            parser.attribute("translateY")?.toFloatOrNull() ?: 0f,
                        )
                        canvas.rotate(parser.attribute("rotation")?.toFloatOrNull() ?: 0f, pivotX, pivotY)
                        canvas.scale(
                            parser.attribute("scaleX")?.toFloatOrNull() ?: 1f,
                            parser.attribute("scaleY")?.toFloatOrNull() ?: 1f,
                            pivotX,
                            pivotY,
                        )
                    }
                    "path" -> {
                        count += 1
                        // More than 250 paths aborts the whole render instead of drawing a partial
                        // image.
                        if (count > 250) return null
                        val data = parser.attribute("pathData") ?: return null
                        val path = PathParser.createPathFromPathData(data) ?: return null
                        val fill = parser.attribute("fillColor")
                        // Paths with no fillColor are skipped and strokes are never drawn, so the
                        // preview is marked approximate.
                        if (fill == null) {
                            exact = false
                            continue
                        }
                        // A fill colour that cannot be resolved aborts the whole vector.
                        val color = parseColor(fill, repo, paths, root) ?: return null
                        val alpha = parser.attribute("fillAlpha")?.toFloatOrNull()?.coerceIn(0f, 1f) ?: 1f
                        paint.style = Paint.Style.FILL
                        paint.color = color
                        // fillAlpha multiplies the colour's own alpha. For example, #80FF0000 with
                        // fillAlpha 0.5 gives 128 × 0.5 = 64.
                        paint.alpha = (Color.alpha(color) * alpha).toInt()
                        canvas.drawPath(path, paint)
                    }
                    "clip-path" -> {
                        val data = parser.attribute("pathData") ?: return null
                        // A clip inside a group is undone by that group's restore. A clip at the
                        // top level stays in force for every later path.
                        canvas.clipPath(PathParser.createPathFromPathData(data) ?: return null)
                    }
                    // Inline aapt resources cannot be rendered here, so the preview is only approximate.
                    "attr" -> if (parser.prefix == "aapt") exact = false
                }
                XmlPullParser.END_TAG -> if (parser.name == "group") canvas.restore()
            }
        }
        // Skipped unfilled paths still count, so a vector made only of unfilled paths returns a
        // blank bitmap flagged as inexact.
        return if (count > 0) output to exact else null
    }

    private fun resolveColor(
        repo: VerifiedRepo,
        paths: Set<String>,
        root: String,
        name: String,
    ): Int? {
        // Only plain identifiers are looked up, which keeps the name safe to embed in the
        // file-name match below.
        if (!Regex("[a-zA-Z_][a-zA-Z_0-9]*").matches(name)) return null
        // Only the unqualified values directory under the root matches, because values-night/ does
        // not start with values/. Files named colors.xml or after the colour are read, taking at
        // most the first eight in set order.
        paths.filter {
            it.startsWith("${root}values/") &&
                it.endsWith(".xml") &&
                (it.endsWith("/colors.xml") || it.endsWith("/$name.xml"))
        }.take(8).forEach { path ->
            val xml = runCatching {
                client.file(repo, path, GitHubSourceIconClient.MAX_XML_BYTES).toString(Charsets.UTF_8)
            }.getOrNull() ?: return@forEach
            // A file that is too large, contains DTD declarations or has no root element makes
            // parse throw, and that file is skipped.
            val parser = runCatching { parse(xml) }.getOrNull() ?: return@forEach
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                // The first color element with this name decides the result. If its text is not a
                // literal colour, such as a reference to another colour, null is returned at once
                // without searching the remaining files.
                if (
                    parser.eventType == XmlPullParser.START_TAG &&
                    parser.name == "color" &&
                    parser.getAttributeValue(null, "name") == name
                ) return runCatching { Color.parseColor(parser.nextText().trim()) }.getOrNull()
            }
        }
        return null
    }

    private fun parseColor(value: String, repo: VerifiedRepo, paths: Set<String>, root: String): Int? =
        when {
            value.startsWith("#") -> runCatching { Color.parseColor(value) }.getOrNull()
            value.startsWith("@color/") -> resolveColor(repo, paths, root, value.removePrefix("@color/"))
            else -> null
        }

    // Rejects oversized input and any DTD or entity declarations before parsing.
    private fun parse(xml: String): XmlPullParser {
        // A failed require throws IllegalArgumentException, which the callers' runCatching turns
        // into a skipped file or a failed asset. The length check counts characters, not encoded
        // bytes.
        require(xml.length <= GitHubSourceIconClient.MAX_XML_BYTES && !xml.contains("<!DOCTYPE", true) && !xml.contains("<!ENTITY", true))
        return XmlPullParserFactory.newInstance().apply { isNamespaceAware = true }.newPullParser().also {
            it.setInput(StringReader(xml))
            // Advances to the root start tag. A document that ends before any element fails the
            // require.
            do {
                it.next()
                require(it.eventType != XmlPullParser.END_DOCUMENT)
            } while (it.eventType != XmlPullParser.START_TAG)
        }
    }

    /**
     * Looks up the attribute in the Android namespace first, then falls back to an unprefixed
     * attribute of the same name.
     */
    private fun XmlPullParser.attribute(name: String): String? =
        getAttributeValue("http://schemas.android.com/apk/res/android", name) ?: getAttributeValue(null, name)
}
