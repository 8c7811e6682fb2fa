/*
 * Base of the editor's tool panels. Subclasses give the layout, the feature, the history settings
 * and the show and exit animators. The base registers the panel's OnEvent methods with the
 * StateHandler from onAttached until onDetached.
 */
package ly.img.android.pesdk.ui.panels

import android.animation.Animator
import android.content.Context
import android.view.View
import androidx.annotation.LayoutRes
import ly.img.android.Feature
import ly.img.android.pesdk.backend.model.state.manager.Settings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler

/**
 * A tool panel of the editor. The editor inflates [getLayoutResource] with its StateHandler as the
 * context, calls [onAttached] with that view, animates it in and out and calls [onDetached]. While
 * attached, the panel's event methods are registered with the StateHandler.
 */
abstract class AbstractToolPanel(protected val stateHandler: StateHandler) {
  /** The settings whose changes the editor's history records while this panel is open. */
  abstract val historySettings: Array<Class<out Settings<*>>>

  @LayoutRes
  abstract fun getLayoutResource(): Int

  abstract fun feature(): Feature

  open fun onAttached(context: Context, panelView: View) {
    // An override must call super, or the panel's event methods never run.
    stateHandler.register(this)
  }

  open fun onDetached() {
    // After unregistering, the panel receives no more events.
    stateHandler.unregister(this)
  }

  abstract fun createShowAnimator(panelView: View): Animator

  abstract fun createExitAnimator(panelView: View): Animator
}
