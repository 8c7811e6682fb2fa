/*
 * Queues blocks on one background thread shared by every instance.
 */
package ly.img.android.pesdk.utils

import java.util.concurrent.Executors

/**
 * Work that [invoke] runs off the main thread. All sequence runnables share one background
 * thread, so they run one after another in the order they were invoked.
 */
class SequenceRunnable(val name: String, val owner: Any?, private val block: () -> Unit) {
  operator fun invoke() {
    worker.execute(block)
  }

  companion object {
    /**
     * The thread is a daemon, so it does not keep the JVM from exiting. The single-thread executor
     * replaces its thread if a block throws.
     */
    private val worker = Executors.newSingleThreadExecutor { runnable ->
      Thread(runnable, "SequenceRunnable").apply { isDaemon = true }
    }
  }
}
