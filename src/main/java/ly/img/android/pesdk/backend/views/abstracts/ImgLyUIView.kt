/*
 * Base view that finds the editor's StateHandler by unwrapping its context and registers its
 * OnEvent methods with it while attached.
 */
package ly.img.android.pesdk.backend.views.abstracts

import android.content.Context
import android.content.ContextWrapper
import android.util.AttributeSet
import android.view.View
import ly.img.android.pesdk.backend.model.state.manager.StateHandler

/**
 * The base of the editor's views. Its StateHandler is the one that the view's context wraps; while
 * the view is attached to a window, its event methods are registered there.
 */
abstract class ImgLyUIView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

  val uiDensity = resources.displayMetrics.density

  var isAttached = false

  val stateHandler: StateHandler by lazy {
    // Follows the baseContext links from the view's context. first() throws if no StateHandler is
    // among them.
    generateSequence(context) { (it as? ContextWrapper)?.baseContext }.filterIsInstance<StateHandler>().first()
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    // Registering runs each event method once, posted, so the view reads the current state right
    // after it attaches.
    stateHandler.register(this)
  }

  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    stateHandler.unregister(this)
    // Called after unregistering, so no events arrive while the view cleans up.
    onDetachedFromUI(stateHandler)
  }

  open fun onDetachedFromUI(stateHandler: StateHandler?) {}
}
