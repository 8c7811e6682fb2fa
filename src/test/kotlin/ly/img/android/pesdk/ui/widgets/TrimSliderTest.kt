/*
 * Drives TrimSlider with synthetic touches on Robolectric's main looper and checks the trim
 * settings, seek and presentation times, tooltip text, zoom and rendered pixels that result. Each
 * test gets a fresh EditorHost whose slider spans a 10 s video. The helpers turn seconds into x
 * positions and nanoseconds. A drag leaves the thumb held, so later moves keep acting on it until
 * release sends ACTION_UP and idles the host. Because generated frames take their colour from
 * their time, a pixel's colour shows which time a thumbnail slot draws.
 */
package ly.img.android.pesdk.ui.widgets

import android.graphics.Color
import android.os.Looper
import android.view.MotionEvent
import java.util.concurrent.CountDownLatch
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoCompositionSettings
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.example.EditorHost
import ly.img.android.pesdk.stubs.GeneratedVideo
import ly.img.android.pesdk.utils.SequenceRunnable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The slider spans 256 px from x = 32 (mdpi); a 10 s video, unzoomed, puts t s at [x]. */
@RunWith(RobolectricTestRunner::class)
class TrimSliderTest {
  private val host = EditorHost()
  private val slider = host.slider
  private val trim = host.stateHandler[TrimSettings::class]
  private val videoState = host.stateHandler[VideoState::class]

  /**
   * For example x(5.0) = 32 + 256 · 5 / 10 = 160, and for a 4 s span x(3.8, 4.0) = 32 + 243.2 =
   * 275.2.
   */
  private fun x(seconds: Double, lengthInSeconds: Double = 10.0) = (32 + 256 * seconds / lengthInSeconds).toFloat()
  private fun ns(seconds: Double) = (seconds * 1e9).toLong()

  private fun touch(action: Int, x: Float) {
    // Every event is at y = 32, inside the slider, with down and event time 0 and no meta state.
    slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 32f, 0))
    // While a thumb is dragged, the slider's update loop re-posts itself: run it once.
    if (action != MotionEvent.ACTION_UP) shadowOf(Looper.getMainLooper()).runOneTask()
  }

  private fun drag(fromX: Float, vararg toX: Float) {
    touch(MotionEvent.ACTION_DOWN, fromX)
    toX.forEach { touch(MotionEvent.ACTION_MOVE, it) }
  }

  private fun release() {
    touch(MotionEvent.ACTION_UP, 0f)
    host.idle(1000)
  }

  /**
   * Reads the private currentToolTip field by reflection, so renaming that field breaks these
   * tests only at run time.
   */
  private val tooltip
    get() = TrimSlider::class.java.getDeclaredField("currentToolTip")
        .apply { isAccessible = true }.get(slider) as ImgLyTooltip

  /**
   * The tolerance is 1e7 ns, or 10 ms, because these seeks come from pixel positions rather than
   * exact times.
   */
  private fun assertNear(expected: Long, actual: Long) = assertEquals(expected.toDouble(), actual.toDouble(), 1e7)

  /**
   * y counts from the slider's top, and each call renders a new frame.
   */
  private fun pixel(x: Float, y: Int) = host.render().getPixel(x.toInt(), slider.top + y)

  @Test
  fun drawsThumbnailsTheRangeAndThePlayThumb() {
    videoState.seekTimeInNanoseconds = ns(5.0)
    host.idle()
    val frame = host.render()
    // 9 thumbnail slots of 28.4 px; the fourth shows frame 99 (3.3 s).
    assertEquals(GeneratedVideo.colorAt(ns(3.3)), frame.getPixel(x(3.5).toInt(), slider.top + 32))
    assertEquals(host.activity.getColor(TrimSlider.TIME_LINE_RANGE_THUMB_COLOR_RES), frame.getPixel(12, slider.top + 10))
    assertEquals(host.activity.getColor(TrimSlider.TIME_LINE_THUMB_COLOR_RES), frame.getPixel(x(5.0).toInt(), slider.top + 32))

    // While the frames of a new zoom decode, a slot shows the nearest cached frame: the fourth
    // slot (from x = 117), frame 50, shows 66.
    val decoderBusy = CountDownLatch(1)
    // Holds a SequenceRunnable on the latch until after the draw below, so the draw happens before
    // the frames of the new zoom are ready.
    SequenceRunnable("TrimSliderTest", this) { decoderBusy.await() }.invoke()
    slider.timeViewZoom = 2f
    val meanwhile = host.draw()
    // The latch is released only after the draw, so the runnable does not stay blocked after the
    // test.
    decoderBusy.countDown()
    assertEquals(GeneratedVideo.colorAt(ns(2.2)), meanwhile.getPixel(131, slider.top + 32))
  }

  @Test
  fun showsTheTrimmedLengthInAdvancedModeAndFadesTheLimitColour() {
    // x(10.0) − 3 = 285, just inside the span's right end, where the advanced-mode label is
    // expected.
    val labelCorner = x(10.0) - 3
    assertTrue(Color.red(pixel(labelCorner, 10)) > 128)
    slider.advancedInformationMode = true
    assertTrue(Color.red(pixel(labelCorner, 10)) < 64)

    drag(x(0.0) - 12) // the start handle, at the video's start: a limit
    release()
    // Limit colour: green 0x39, normal: 0xC1; it fades from the one to the other within 500 ms.
    assertTrue(Color.green(pixel(12f, 6)) < 0x7D)
    // Waits in real time for the whole fade plus 100 ms of slack before checking that the normal
    // colour is back.
    Thread.sleep(TrimSlider.LIMIT_REACHED_COLOR_ANIMATION_TIME + 100)
    assertEquals(host.activity.getColor(TrimSlider.TIME_LINE_RANGE_THUMB_COLOR_RES), pixel(12f, 6))
  }

  @Test
  fun trimsWithTheHandles() {
    // Handles are grabbed 12 px outside the range's edges: the start handle at x = 20 and the end
    // handle at x = 300.
    drag(x(0.0) - 12, x(5.0))
    assertEquals(ns(5.0), trim.startTimeInNanoseconds)
    assertEquals(ns(5.0), videoState.presentationTimeInNanoseconds)
    assertEquals("0:05.0", tooltip.text)
    release()

    // Zoomed to 5 s to 10 s: the end handle dragged onto the start stops 1 s after it.
    drag(x(10.0) + 12, x(0.0))
    assertEquals(ns(6.0), trim.endTimeInNanoseconds)
    assertEquals(ns(6.0), videoState.presentationTimeInNanoseconds)
    assertEquals("0:06.0", tooltip.text)
  }

  @Test
  fun autoScrollsWhenAHandleIsDraggedPastTheEdge() {
    drag(x(10.0) + 12, x(5.0))
    release()
    // 400 px is well past the span's right end at 288, so the held handle sits beyond the edge.
    drag(x(10.0) + 12, 400f)
    autoScroll()
    // The end was left at 5 s and must have moved more than 0.5 s past it while the handle was
    // held beyond the edge.
    assertTrue(trim.endTimeInNanoseconds > ns(5.5))
    release()

    // Past the left edge the dragged end handle moves, not the start.
    trim.startTimeInNanoseconds = ns(2.0)
    drag(x(10.0) + 12, -200f)
    autoScroll()
    assertEquals(ns(2.0), trim.startTimeInNanoseconds)
    // The start stays at 2 s, and the end is held 1 s after it.
    assertEquals(ns(3.0), trim.endTimeInNanoseconds)
  }

  /**
   * Each of the five steps sleeps 20 ms in real time, then runs one main-looper task, so each pass
   * of the scroll loop sees time go by.
   */
  private fun autoScroll() = repeat(5) {
    Thread.sleep(20)
    shadowOf(Looper.getMainLooper()).runOneTask()
  }

  @Test
  fun showsTheLimitTexts() {
    trim.minimalVideoLengthInNanoseconds = ns(2.0)
    trim.maximumVideoLengthInNanoseconds = ns(5.0)
    drag(x(0.0) - 12, x(9.5))
    // With a 2 s minimum, the start stops at 10 − 2 = 8 s.
    assertEquals(ns(8.0), trim.startTimeInNanoseconds)
    assertEquals("Minimum length reached", tooltip.text)
    touch(MotionEvent.ACTION_MOVE, x(0.0))
    // With a 5 s maximum, dragging back to 0 stops the start at 10 − 5 = 5 s.
    assertEquals(ns(5.0), trim.startTimeInNanoseconds)
    assertEquals("Maximum length reached", tooltip.text)
    release()

    trim.minimalVideoLengthInNanoseconds = ns(8.0)
    // The range is now 5 to 10 s, only 5 s long and under the new 8 s minimum, so touching it
    // shows "Too short".
    drag(x(5.0), x(5.1))
    assertEquals("Too short", tooltip.text)
  }

  @Test
  fun seeksWithThePlayThumbInsideTheRange() {
    trim.startTimeInNanoseconds = ns(2.0)
    trim.endTimeInNanoseconds = ns(8.0)
    videoState.seekTimeInNanoseconds = ns(5.0)
    host.idle()
    // x(9.0) is past the range's 8 s end, so the seek is clamped to 8 s.
    drag(x(5.0), x(9.0))
    assertNear(ns(8.0), videoState.seekTimeInNanoseconds)
    touch(MotionEvent.ACTION_MOVE, x(4.0))
    assertNear(ns(4.0), videoState.seekTimeInNanoseconds)
    assertNear(ns(4.0), videoState.presentationTimeInNanoseconds)
  }

  @Test
  fun movesTheRangeKeepingItsLengthInsideTheVideo() {
    trim.startTimeInNanoseconds = ns(2.0)
    trim.endTimeInNanoseconds = ns(5.0)
    // Dragging the range's body keeps its 3 s length and clamps it to the video: one extreme gives
    // 0 to 3 s and the other 7 to 10 s.
    drag(x(7.0), 2000f)
    assertEquals(0L, trim.startTimeInNanoseconds)
    assertEquals(ns(3.0), trim.endTimeInNanoseconds)
    touch(MotionEvent.ACTION_MOVE, -2000f)
    assertEquals(ns(7.0), trim.startTimeInNanoseconds)
    assertEquals(ns(10.0), trim.endTimeInNanoseconds)
  }

  @Test
  fun zoomsToTheRangeOnRelease() {
    drag(x(0.0) - 12, x(5.0))
    release()
    // A zoom of 2 means that the remaining 5 to 10 s fills the 256 px span.
    assertEquals(2f, slider.timeViewZoom, 0.001f)
    // The frame of 5 s is now at the span's start.
    assertEquals(GeneratedVideo.colorAt(ns(5.0)), pixel(x(0.0) + 2, 32))
  }

  @Test
  fun trimsASelectedPartInItsOwnTime() {
    val composition = host.stateHandler[VideoCompositionSettings::class]
    // The first part reuses the default video's source, so the composition is that 10 s video
    // followed by the 4 s part b.
    composition.addCompositionPart(composition.videos.first().videoSource)
    val part = composition.addCompositionPart(GeneratedVideo.register("/videos/b.mp4", ns(4.0), 30, 64, 36))
    host.idle(1000)
    slider.selectedVideo = part
    // The drag ends at x(3.8, 4.0) = 275.2 because the span now covers only the part's 4 s.
    drag(x(0.0) - 12, x(3.8, 4.0))
    assertEquals(ns(3.5), part.trimStartInNanoseconds)
    // Trimming a selected part changes the part's own trim start and leaves the composition's trim
    // settings alone.
    assertEquals(0L, trim.startTimeInNanoseconds)
    assertEquals("0:03.5", tooltip.text)
    // The seek lands at 10 s, the point where part b begins in the composition.
    assertEquals(ns(10.0), videoState.seekTimeInNanoseconds)
  }

  @Test
  fun showsEachPartOfTheCompositionWithItsOwnFrames() {
    val composition = host.stateHandler[VideoCompositionSettings::class]
    composition.addCompositionPart(GeneratedVideo.register("/videos/a.mp4", ns(4.0), 30, 64, 36))
    composition.addCompositionPart(GeneratedVideo.register("/videos/b.mp4", ns(4.0), 30, 64, 36))
    host.idle(1000)
    host.render()
    // 15 slots of 17.1 px over 8 s; the thirteenth shows 6.4 s: 2.4 s into the second part.
    assertEquals(GeneratedVideo.colorAt(ns(2.4)), pixel(x(6.6, 8.0), 32))
  }
}
