/*
 * Pairs a typeface with an anti-aliased Paint and measures text with it.
 */
package ly.img.android.pesdk.backend.text_design.type

import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import ly.img.android.pesdk.backend.model.chunk.MultiRect

/** A typeface with the paint that draws it. */
class DrawableFont(typeface: Typeface) {
  val paint = Paint(Paint.ANTI_ALIAS_FLAG).also { it.typeface = typeface }

  /** Sets the paint to [size] and gives the bounds of [text] drawn at the origin's baseline. */
  fun boundsOf(text: String, size: Float): MultiRect {
    // The paint keeps [size] afterwards, so later drawing with [paint] uses that size.
    paint.textSize = size
    val bounds = Rect()
    paint.getTextBounds(text, 0, text.length, bounds)
    // The bounds are relative to the baseline origin, so text above the baseline has a negative
    // top.
    return MultiRect.obtain(bounds.left.toFloat(), bounds.top.toFloat(), bounds.right.toFloat(), bounds.bottom.toFloat())
  }
}
