/*
 * Wraps a MotionEvent to report how far x has moved since the last touch down.
 */
package ly.img.android.pesdk.utils

import android.graphics.RectF
import android.view.MotionEvent

/**
 * A touch event in the view's coordinates. The touch down is the checkpoint: the differences
 * are measured from its position, which is kept until the next touch down.
 */
class TransformedMotionEvent private constructor(private val event: MotionEvent) {
  val isCheckpoint = event.actionMasked == MotionEvent.ACTION_DOWN
  /**
   * A cancel counts as a release, so a cancelled drag ends as if the finger were lifted.
   */
  val isRelease = event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL

  fun isPositionHitting(rect: RectF) = rect.contains(event.x, event.y)

  fun obtainTransformDifference() = TransformDiff(event.x, event.x - checkpointX)

  /** [xDiff] is the x moved since the checkpoint, [currentX] the x now. */
  class TransformDiff(val currentX: Float, val xDiff: Float)

  companion object {
    // Shared by all instances, so touches on different views use one checkpoint.
    private var checkpointX = 0f

    @JvmStatic
    fun obtain(event: MotionEvent) = TransformedMotionEvent(event).also {
      // Only obtain updates the checkpoint, so a down event counts only when it goes through here.
      // Example: a down at x 100 and then a move to 130 gives xDiff 30.
      if (it.isCheckpoint) checkpointX = event.x
    }
  }
}
