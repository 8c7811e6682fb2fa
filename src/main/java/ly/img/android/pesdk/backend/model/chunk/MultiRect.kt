/*
 * Extends RectF with width and height properties, setters for single edges, and helpers that grow
 * or centre a rect, along with the obtain and recycler functions the drawing code calls. Every
 * obtain allocates a new object and RecyclerMark.recycle does nothing, so setRecycler only returns
 * its receiver unchanged. generateCenteredRect writes into the rect the caller passes and returns
 * that same rect.
 */
package ly.img.android.pesdk.backend.model.chunk

import android.graphics.Rect
import android.graphics.RectF
import kotlin.math.max
import kotlin.math.min

/** A RectF with the helpers of the drawing code. Obtained rects are plainly allocated. */
class MultiRect : RectF() {
  /**
   * These read through to RectF.width() and height(), so they are negative when right < left or
   * bottom < top.
   */
  val width: Float
    get() = width()
  val height: Float
    get() = height()

  fun setLeft(left: Float) {
    this.left = left
  }

  fun setRight(right: Float) {
    this.right = right
  }

  /** Grows the rect about its centre until it is at least [size] wide and high. */
  fun setMinSize(size: Float) {
    // Example: a 10 x 40 rect with size 30 grows by 10 on each side horizontally and by 0
    // vertically, becoming 30 x 40. A side that is already at least [size] long stays as it is.
    val growX = max(0f, size - width) / 2f
    val growY = max(0f, size - height) / 2f
    addMargin(growX, growY)
  }

  /**
   * Moves every edge outward by the margins; negative margins shrink the rect instead.
   */
  fun addMargin(horizontal: Float, vertical: Float) {
    set(left - horizontal, top - vertical, right + horizontal, bottom + vertical)
  }

  companion object {
    @JvmStatic
    fun obtain(left: Float, top: Float, right: Float, bottom: Float) = MultiRect().apply { set(left, top, right, bottom) }

    @JvmStatic
    fun obtain(rect: RectF) = MultiRect().apply { set(rect) }

    /**
     * Gives a new rect with all edges at 0.
     */
    @JvmStatic
    fun obtainIn(pool: RecyclerMark) = MultiRect()

    /**
     * Gives a new copy of [rect], so changing the copy leaves [rect] as it is.
     */
    @JvmStatic
    fun obtainIn(pool: RecyclerMark, rect: RectF) = obtain(rect)

    /**
     * Sets [target] to the part of an image of [imageWidth] x [imageHeight] that has the aspect of
     * [width] x [height], centred: the largest that fits inside the image when [cropInside], else
     * the smallest that holds the whole image.
     */
    @JvmStatic
    fun generateCenteredRect(
        target: MultiRect,
        width: Int,
        height: Int,
        imageWidth: Int,
        imageHeight: Int,
        cropInside: Boolean
    ): MultiRect {
      // Example: a 16 x 9 aspect in a 1000 x 1000 image gives scaleX 62.5 and scaleY 111.1.
      // Cropping inside uses 62.5, giving 1000 x 562.5 from top 218.75. Otherwise 111.1 is used,
      // giving 1777.8 x 1000 from left -388.9.
      val scaleX = imageWidth / width.toFloat()
      val scaleY = imageHeight / height.toFloat()
      val scale = if (cropInside) min(scaleX, scaleY) else max(scaleX, scaleY)
      val halfWidth = width * scale / 2f
      val halfHeight = height * scale / 2f
      target.set(imageWidth / 2f - halfWidth, imageHeight / 2f - halfHeight, imageWidth / 2f + halfWidth, imageHeight / 2f + halfHeight)
      return target
    }
  }
}

/**
 * Hands out a new Rect on each call.
 */
object RectRecycler {
  @JvmStatic
  fun obtain() = Rect()
}

/**
 * Marks the objects that a drawing or touch pass obtains. They are plainly allocated and left to
 * the garbage collector, so recycling has nothing to give back.
 */
class RecyclerMark private constructor() {
  fun recycle() {}

  companion object {
    /**
     * Each call gives a new, separate mark.
     */
    @JvmStatic
    fun obtain() = RecyclerMark()
  }
}

/** Hands an obtained object to [pool] and gives it back. */
infix fun <T> T.setRecycler(pool: RecyclerMark): T = this
