/*
 * Robolectric tests of the trim limits, of the composition's part lookup and time mapping, and of
 * clamp with crossed bounds. Each test uses a new StateHandler whose states are made on first
 * request. Videos are registered through GeneratedVideo with a path and a length.
 */
package ly.img.android.pesdk.backend.model.state

import java.util.concurrent.TimeUnit
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.stubs.GeneratedVideo
import ly.img.android.pesdk.utils.clamp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StateRulesTest {
  /**
   * JUnit makes one instance per test method, so each test gets a new handler.
   */
  private val stateHandler = StateHandler(RuntimeEnvironment.getApplication())
  private val trim = stateHandler[TrimSettings::class]
  private val composition = stateHandler[VideoCompositionSettings::class]

  /**
   * Converts whole seconds to the nanoseconds the settings use.
   */
  private fun s(seconds: Long) = TimeUnit.SECONDS.toNanos(seconds)
  private fun video(name: String, seconds: Long) = GeneratedVideo.register("/videos/$name.mp4", s(seconds), 30, 16, 9)

  @Test
  fun trimKeepsItsLengthBetweenTheLimitsWhereTheVideoAllows() {
    stateHandler[LoadState::class].videoSource = video("ten", 10)
    trim.minimalVideoLengthInNanoseconds = s(2)
    trim.maximumVideoLengthInNanoseconds = s(5)
    // No end is set, so the stop is the 10 s video end. 9 s leaves 1 s, which is raised to 2 s, so
    // the start becomes 8 s.
    trim.startTimeInNanoseconds = s(9)
    assertEquals(s(8), trim.startTimeInNanoseconds)
    trim.startTimeInNanoseconds = 0
    assertEquals(s(5), trim.startTimeInNanoseconds)
    // The start is 5 s, so end 6 s gives a length of 1 s, which is raised to the 2 s minimum.
    trim.endTimeInNanoseconds = s(6)
    assertEquals(s(7), trim.endTimeInNanoseconds)
    trim.endTimeInNanoseconds = s(20)
    assertEquals(s(10), trim.endTimeInNanoseconds)
    trim.maximumVideoLengthInNanoseconds = s(20)
    trim.minimalVideoLengthInNanoseconds = s(12)
    // The stop is 10 s, so 10 - 3 = 7 s is raised to 12 s and then cut to the 10 s that fit,
    // leaving the start at 0.
    trim.startTimeInNanoseconds = s(3)
    assertEquals(0L, trim.startTimeInNanoseconds)

    // 9 s plus 3 s would pass the 10 s end, so the start is pulled back to 7 s.
    trim.setStartAndDuration(9, 3, TimeUnit.SECONDS)
    assertEquals(s(7) to s(10), trim.startTimeInNanoseconds to trim.endTimeInNanoseconds)
    // A negative start is raised to 0, and the 3 s length is kept.
    trim.setStartAndDuration(-2, 3, TimeUnit.SECONDS)
    assertEquals(0L to s(3), trim.startTimeInNanoseconds to trim.endTimeInNanoseconds)
  }

  @Test
  fun compositionFindsThePartAtATime() {
    val loaded = video("loaded", 3)
    stateHandler[LoadState::class].videoSource = loaded
    // With no added parts, the loaded video is the only part.
    assertEquals(loaded, composition.getPartAtNanoTime(s(1))!!.videoSource)
    assertEquals(s(3), stateHandler[VideoState::class].durationInNanoseconds)

    val first = composition.addCompositionPart(video("first", 4))
    val second = composition.addCompositionPart(video("second", 4))
    // Trimming 1 s makes the second part 3 s long, so the composition is 4 + 3 = 7 s and the
    // loaded video no longer counts.
    second.trimStartInNanoseconds = s(1)
    assertEquals(s(7), stateHandler[VideoState::class].durationInNanoseconds)
    assertSame(first, composition.getPartAtNanoTime(s(4)))
    assertSame(second, composition.getPartAtNanoTime(s(4) + 1))
    assertEquals(s(2), second.getInternalPresentationTimeInNano(s(5)))
    assertEquals(s(5), second.getGlobalPresentationTimeInNano(s(2)))
    // Time 0 lies on the first part's exclusive start.
    assertNull(composition.getPartAtNanoTime(0))
    assertSame(first, composition.getPartAtNanoTime(0, followEndless = true))
    // 1 ns lies in the first part, and offset 1 gives the part after it.
    assertSame(second, composition.getPartAtNanoTime(1, 1))
    // 5 s lies in the second, last part, so one further is null.
    assertNull(composition.getPartAtNanoTime(s(5), 1))
    assertSame(second, composition.getPartAtNanoTime(s(5), 1, followEndless = true))
    // 8 s is past the 7 s end, so only followEndless finds a part.
    assertNull(composition.getPartAtNanoTime(s(8)))
    assertSame(second, composition.getPartAtNanoTime(s(8), followEndless = true))
  }

  @Test
  fun clampDoesNotThrowWhenTheBoundsCross() {
    // Each value is raised to 4 and then lowered to 2, so the upper bound wins even for 1.
    assertEquals(2L, 5L.clamp(4L, 2L))
    assertEquals(2f, 5f.clamp(4f, 2f), 0f)
    assertEquals(2, 1.clamp(4, 2))
  }
}
