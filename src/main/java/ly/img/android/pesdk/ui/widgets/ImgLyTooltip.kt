/*
 * Draws a rounded text bubble into the root view's overlay, placed by a point given in another
 * view's coordinates. showIn sets the text, sizes the drawable to the whole root view and adds it
 * to the overlay. updatePos converts the point into root-view coordinates and redraws, and remove
 * takes the bubble off the overlay. Text size, padding and colours come from the display density
 * and the resources.
 */
package ly.img.android.pesdk.ui.widgets

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import ly.img.android.pesdk.ui.video_trim.R

/**
 * A text bubble drawn on the overlay of the window's root view, above a point of [view]: its
 * bottom centre is at that point.
 */
class ImgLyTooltip private constructor(private val view: View) : Drawable() {
  private val density = view.resources.displayMetrics.density
  private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    textSize = 14 * density
    color = view.resources.getColor(R.color.imgly_text_on_image_color)
  }
  private val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    color = view.resources.getColor(R.color.imgly_tooltip_background_color)
  }
  private var posX = 0f
  private var posY = 0f

  /**
   * An empty text draws nothing, which hides the bubble while it stays in the overlay.
   */
  var text = ""
    set(value) {
      field = value
      invalidateSelf()
    }

  /** Places the tooltip at ([x], [y]) in the coordinates of the view. */
  fun updatePos(x: Float, y: Float) {
    val viewLocation = IntArray(2).also { view.getLocationInWindow(it) }
    val rootLocation = IntArray(2).also { view.rootView.getLocationInWindow(it) }
    // Both locations are in window coordinates, so their difference moves a point from [view] into
    // the root view, where the overlay draws.
    posX = x + viewLocation[0] - rootLocation[0]
    posY = y + viewLocation[1] - rootLocation[1]
    invalidateSelf()
  }

  fun remove() {
    view.rootView.overlay.remove(this)
  }

  override fun draw(canvas: Canvas) {
    if (text.isEmpty()) return
    val textBounds = Rect().also { textPaint.getTextBounds(text, 0, text.length, it) }
    val padding = 6 * density
    val left = posX - textBounds.width() / 2f - padding
    // Example at density 2, so padding is 12 px: text 100 x 20 at (200, 300) gives a box from
    // (138, 256) to (262, 300), ending exactly at the point.
    val top = posY - textBounds.height() - 2 * padding
    canvas.drawRoundRect(left, top, posX + textBounds.width() / 2f + padding, posY, padding, padding, backgroundPaint)
    // Subtracting the bounds' left and top places the top-left of the glyphs, not the baseline, at
    // the padded inset.
    canvas.drawText(text, left + padding - textBounds.left, top + padding - textBounds.top, textPaint)
  }

  override fun setAlpha(alpha: Int) {
    textPaint.alpha = alpha
    backgroundPaint.alpha = alpha
  }

  override fun setColorFilter(colorFilter: ColorFilter?) {
    textPaint.colorFilter = colorFilter
    backgroundPaint.colorFilter = colorFilter
  }

  @Deprecated("Deprecated in Java")
  override fun getOpacity() = PixelFormat.TRANSLUCENT

  companion object {
    @JvmStatic
    fun showIn(view: View, text: String) = ImgLyTooltip(view).also {
      it.text = text
      view.rootView.run {
        // The bounds span the whole root view, so the bubble can be placed anywhere in it.
        it.setBounds(0, 0, width, height)
        overlay.add(it)
      }
    }
  }
}
