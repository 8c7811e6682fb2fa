/*
 * An animator listener that puts views on a hardware layer for as long as the animation runs.
 */
package ly.img.android.pesdk.utils

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View

/** Gives the views a hardware layer while the animation runs and their old layer type after it. */
class SetHardwareAnimatedViews(private vararg val views: View) : AnimatorListenerAdapter() {
  private val oldLayerTypes = IntArray(views.size)

  override fun onAnimationStart(animation: Animator) {
    views.forEachIndexed { index, view ->
      oldLayerTypes[index] = view.layerType
      view.setLayerType(View.LAYER_TYPE_HARDWARE, null)
    }
  }

  override fun onAnimationEnd(animation: Animator) {
    // A cancelled animator also calls onAnimationEnd, so the old layer type is restored then too.
    views.forEachIndexed { index, view -> view.setLayerType(oldLayerTypes[index], null) }
  }
}
