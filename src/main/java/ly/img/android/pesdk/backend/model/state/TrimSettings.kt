/*
 * Keeps the trim range in nanoseconds and dispatches TRIM after every change. The setters clamp
 * the length of the range between the minimal and maximum length and then against the video, whose
 * length comes from VideoState and so from the composition.
 */
package ly.img.android.pesdk.backend.model.state

import java.util.concurrent.TimeUnit
import ly.img.android.pesdk.backend.model.state.manager.Settings
import ly.img.android.pesdk.kotlin_extension.butMax
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.utils.clamp

/**
 * The trim range of the composition. A negative end means no end is set: the range runs to the end
 * of the video. Setting the start or the end keeps the range between the minimal and the maximum
 * length, as far as the video allows.
 */
class TrimSettings : Settings<TrimSettings>() {
  private var start = 0L
  private var end = -1L

  var minimalVideoLengthInNanoseconds = 0L

  /** No maximum until one is set. */
  var maximumVideoLengthInNanoseconds = Long.MAX_VALUE

  val videoDurationInNanoseconds: Long
    get() = stateHandler[VideoState::class].durationInNanoseconds

  var startTimeInNanoseconds: Long
    get() = start
    set(value) {
      // The end stays fixed and the start moves. Example for a 10 s video with no end and limits
      // of 2 s to 5 s: start 9 s leaves 1 s, raised to 2 s, so the start becomes 8 s. Start 0
      // gives 10 s, cut to 5 s, so the start becomes 5 s.
      val stop = if (end < 0) videoDurationInNanoseconds else end
      start = stop - (stop - value).clamp(minimalVideoLengthInNanoseconds, maximumVideoLengthInNanoseconds).butMax(stop)
      dispatch(TRIM)
    }

  var endTimeInNanoseconds: Long
    get() = end
    set(value) {
      // The start stays fixed. Example with start 5 s in a 10 s video: end 6 s gives 1 s, raised
      // to 2 s, so the end becomes 7 s. End 20 s gives 15 s, cut to 5 s, so the end becomes 10 s.
      end = start + (value - start)
          .clamp(minimalVideoLengthInNanoseconds, maximumVideoLengthInNanoseconds)
          .butMax(videoDurationInNanoseconds - start)
      dispatch(TRIM)
    }

  /** Moves the range to [startTime], keeping [duration]; the range stays inside the video. */
  fun setStartAndDuration(startTime: Long, duration: Long, unit: TimeUnit) {
    val length = unit.toNanos(duration)
    // Example: 9 s for 3 s in a 10 s video is pulled back to 7 s so the range ends at 10 s, and a
    // negative start is raised to 0. The duration is taken as given, without the length limits.
    start = unit.toNanos(startTime).butMax(videoDurationInNanoseconds - length).butMin(0L)
    end = start + length
    dispatch(TRIM)
  }

  companion object {
    const val TRIM = "TrimSettings.TRIM"
  }
}
