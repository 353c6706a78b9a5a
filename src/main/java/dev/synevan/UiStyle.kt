/*
 * Provides shared styling: a fixed light or dark palette chosen from the system night mode, plus
 * rounded GradientDrawable backgrounds and text colors that apply that palette to cards, buttons
 * and labels. luminance and contrastRatio compute sRGB relative luminance and the contrast ratio
 * between two colors, ignoring alpha.
 */
package dev.synevan

import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.widget.Button
import android.widget.TextView

object UiStyle {
  /**
   * Palette has no default values, so each new color needs a value in both palette branches.
   */
  data class Palette(
    val background: Int,
    val surface: Int,
    val ink: Int,
    val secondary: Int,
    val outline: Int,
    val primary: Int,
    val onPrimary: Int,
    val success: Int,
    val error: Int,
    val privateBadge: Int,
  )

  /**
   * Colors are packed ARGB ints, 0xAARRGGBB.
   */
  fun palette(night: Boolean): Palette =
    if (night) {
      Palette(
        background = 0xFF101216.toInt(),
        surface = 0xFF1A1D24.toInt(),
        ink = 0xFFECEDEF.toInt(),
        secondary = 0xFFA7AEB9.toInt(),
        outline = 0xFF2A2F3A.toInt(),
        primary = 0xFF34D399.toInt(),
        onPrimary = 0xFF06281C.toInt(),
        success = 0xFF7BD88F.toInt(),
        error = 0xFFF28B82.toInt(),
        privateBadge = 0xFFB79CFF.toInt(),
      )
    } else {
      Palette(
        background = 0xFFFAFAF8.toInt(),
        surface = Color.WHITE,
        ink = 0xFF16181D.toInt(),
        secondary = 0xFF5F6368.toInt(),
        outline = 0xFFE2E5EA.toInt(),
        primary = 0xFF0B6E4F.toInt(),
        onPrimary = Color.WHITE,
        success = 0xFF1B7A3D.toInt(),
        error = 0xFFC5221F.toInt(),
        privateBadge = 0xFF7C3AED.toInt(),
      )
    }

  /**
   * Returns true only when the night bits of uiMode equal UI_MODE_NIGHT_YES; undefined or NO count
   * as day.
   */
  fun isNight(resources: Resources): Boolean =
    (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
      Configuration.UI_MODE_NIGHT_YES

  fun card(pal: Palette, radiusPx: Float): GradientDrawable =
    GradientDrawable().apply {
      shape = GradientDrawable.RECTANGLE
      cornerRadius = radiusPx
      setColor(pal.surface)
      // The stroke width is 2 raw pixels and is not scaled for density.
      setStroke(2, pal.outline)
    }

  fun pill(pal: Palette, filled: Boolean, color: Int = pal.primary): GradientDrawable =
    GradientDrawable().apply {
      shape = GradientDrawable.RECTANGLE
      // A radius far above normal view heights makes both ends fully round.
      cornerRadius = 999f
      // Filled pills are painted solid; outlined ones are transparent with a 2 px border in the
      // same color.
      if (filled) setColor(color) else {
        setColor(Color.TRANSPARENT)
        setStroke(2, color)
      }
    }

  fun primaryButton(button: Button, pal: Palette) {
    button.isAllCaps = false
    button.setTextColor(pal.onPrimary)
    button.background = pill(pal, filled = true)
  }

  fun secondaryButton(button: Button, pal: Palette) {
    button.isAllCaps = false
    button.setTextColor(pal.primary)
    button.background = pill(pal, filled = false)
  }

  fun metaText(view: TextView, pal: Palette) {
    view.setTextColor(pal.secondary)
  }

  fun badgeLabel(isPrivate: Boolean): String = if (isPrivate) "Private" else "Public"

  private fun luminanceChannel(c: Int): Double {
    // Converts an 8-bit channel to linear light; values at or below 0.03928 use the linear part,
    // e.g. 10 gives 0.0392 / 12.92 ≈ 0.00304.
    val v = c / 255.0
    return if (v <= 0.03928) v / 12.92 else Math.pow((v + 0.055) / 1.055, 2.4)
  }

  fun luminance(color: Int): Double {
    // Shifting and masking with 0xFF extracts each channel even when the alpha byte makes the int
    // negative; alpha is never read.
    val r = luminanceChannel((color shr 16) and 0xFF)
    val g = luminanceChannel((color shr 8) and 0xFF)
    val b = luminanceChannel(color and 0xFF)
    return 0.2126 * r + 0.7152 * g + 0.0722 * b
  }

  fun contrastRatio(a: Int, b: Int): Double {
    val la = luminance(a)
    val lb = luminance(b)
    // Adding 0.05 keeps the ratio finite for black: white on black gives (1 + 0.05) / (0 + 0.05) =
    // 21, identical colors give 1, and argument order does not matter.
    return (kotlin.math.max(la, lb) + 0.05) / (kotlin.math.min(la, lb) + 0.05)
  }
}
