/*
 * Keeps one instance of each state class per handler and runs annotated listener methods when the
 * states dispatch events. A state is made on first request by its no-argument constructor and
 * given this handler before it is returned, so its dispatch works. register scans a listener's
 * class and superclasses for OnEvent methods, and dispatch runs the matching ones on the main
 * thread, posting them when called from other threads. Views find the handler by unwrapping their
 * context.
 */
package ly.img.android.pesdk.backend.model.state.manager

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.ContextThemeWrapper
import java.lang.reflect.Method
import kotlin.reflect.KClass
import ly.img.android.pesdk.backend.views.abstracts.ImgLyUIView

/** Marks a method with no parameters that runs on the main thread on each of the named events. */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class OnEvent(vararg val value: String)

/** A state of the editor: one instance per StateHandler, which it tells of its changes. */
abstract class StateObservable {
  /**
   * StateHandler.get sets this when it creates the state; reading it before then throws.
   */
  lateinit var stateHandler: StateHandler

  protected fun dispatch(event: String) = stateHandler.dispatch(event)
}

/** A state that the editor's history can save and restore. */
abstract class Settings<T : Settings<T>> : StateObservable()

/**
 * Holds the states of one editor and passes their events on. It is the context that the editor's
 * views are inflated with, so that each view finds it.
 */
class StateHandler(context: Context) : ContextThemeWrapper(context, context.theme) {
  private val states = HashMap<Class<*>, StateObservable>()
  private val listeners = ArrayList<Listener>()
  private val mainHandler = Handler(Looper.getMainLooper())

  operator fun <T : StateObservable> get(type: KClass<T>): T = get(type.java)

  /**
   * Synchronized so that threads asking for the same type get the same instance. The class must
   * have a declared no-argument constructor, or reflection throws.
   */
  @Synchronized
  fun <T : StateObservable> get(type: Class<T>): T = type.cast(states.getOrPut(type) {
    type.getDeclaredConstructor().newInstance().also { it.stateHandler = this }
  })

  /** Registers the [OnEvent] methods of [listener] and runs each of them once, posted. */
  fun register(listener: Any) {
    // Walks up the superclasses so that inherited OnEvent methods are found too, and making them
    // accessible lets private methods be invoked.
    val methods = generateSequence<Class<*>>(listener.javaClass) { it.superclass }
        .flatMap { it.declaredMethods.asSequence() }
        .filter { it.isAnnotationPresent(OnEvent::class.java) }
        .onEach { it.isAccessible = true }
        .toList()
    listeners += methods.map { Listener(listener, it, it.getAnnotation(OnEvent::class.java)!!.value) }
    // The posted calls run each method once after the current main-thread work, so a listener
    // first sets itself up from the current state. The methods are invoked without arguments.
    mainHandler.post { methods.forEach { it.invoke(listener) } }
  }

  fun unregister(listener: Any) {
    // Matches by identity and removes every method registered for that object.
    listeners.removeAll { it.target === listener }
  }

  /** Runs the methods registered for [event] on the main thread: at once there, else posted. */
  fun dispatch(event: String) {
    // Off the main thread the event is posted again, so listeners always run on the main thread,
    // in the order the events were posted.
    if (Looper.myLooper() != Looper.getMainLooper()) {
      mainHandler.post { dispatch(event) }
      return
    }
    // filter makes a copy first, so a listener that registers or unregisters during this pass does
    // not change the pass.
    listeners.filter { event in it.events }.forEach { it.method.invoke(it.target) }
  }

  /** A registered method with the events it runs on, read from its annotation once. */
  private class Listener(val target: Any, val method: Method, val events: Array<out String>)
}

/** Resolves the state [T] from the view's StateHandler on first use. */
inline fun <reified T : StateObservable> ImgLyUIView.stateHandlerResolve() = lazy { stateHandler[T::class] }
