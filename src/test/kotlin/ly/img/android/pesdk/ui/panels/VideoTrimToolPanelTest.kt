/*
 * Robolectric tests of the trim panel through EditorHost: the time labels, the play toggle, and
 * the show and exit animations. The labels show a 10 s video.
 */
package ly.img.android.pesdk.ui.panels

import android.animation.AnimatorSet
import android.widget.ToggleButton
import java.util.concurrent.TimeUnit
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.example.EditorHost
import ly.img.android.pesdk.ui.video_trim.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VideoTrimToolPanelTest {
  /**
   * Each test gets its own host, panel view and states.
   */
  private val host = EditorHost()
  private val videoState = host.stateHandler[VideoState::class]
  private val trim = host.stateHandler[TrimSettings::class]
  private val toggle = host.panelView.findViewById<ToggleButton>(R.id.playPauseToggle)!!

  private fun labels() = host.text(R.id.currentTime) to host.text(R.id.duration)

  @Test
  fun labelsFollowPlaybackSeekingAndTrimming() {
    // The pair is the current-time label and the duration label.
    assertEquals("0:00" to "0:10", labels())
    videoState.startVideo()
    // 2.5 s of playback shows 0:02, because seconds are truncated.
    host.idle(2500)
    assertEquals("0:02" to "0:10", labels())
    // A play time before the trim start shows 0:00.
    trim.startTimeInNanoseconds = TimeUnit.SECONDS.toNanos(3)
    // Trimming 3 s from the start shortens the duration label to 7 s.
    assertEquals("0:00" to "0:07", labels())
    videoState.seekTimeInNanoseconds = TimeUnit.SECONDS.toNanos(9)
    // Seeking to 9 s shows 9 - 3 = 6 s into the trimmed range.
    assertEquals("0:06" to "0:07", labels())
  }

  @Test
  fun toggleStartsAndStopsTheVideoAndFollowsItsPlayState() {
    // The toggle is checked exactly when the video is not playing.
    assertTrue(toggle.isChecked)
    toggle.performClick()
    assertTrue(videoState.isPlaying)
    assertFalse(toggle.isChecked)
    toggle.performClick()
    assertFalse(videoState.isPlaying)
    assertTrue(toggle.isChecked)

    // Starting the video from the state, not the toggle, also unchecks the toggle.
    videoState.startVideo()
    assertFalse(toggle.isChecked)
    host.idle(11000) // the player stops at the end of the video
    assertFalse(videoState.isPlaying)
    assertTrue(toggle.isChecked)
  }

  @Test
  fun slidesAndFadesInAndOut() {
    val view = host.panelView
    val show = host.panel.createShowAnimator(view) as AnimatorSet
    assertEquals(300L, show.duration)
    // Halfway through the 300 ms, the view is half faded in and half slid up from one view height
    // down.
    show.currentPlayTime = 150
    assertEquals(0.5f, view.alpha, 0.01f)
    assertEquals(view.height / 2f, view.translationY, 1f)
    show.start()
    host.idle(400)
    // When finished, the view is fully opaque and back in place.
    assertEquals(1f to 0f, view.alpha to view.translationY)

    val exit = host.panel.createExitAnimator(view) as AnimatorSet
    assertEquals(300L, exit.duration)
    // At the end of the exit, the view is transparent and one full height down.
    exit.currentPlayTime = 300
    assertEquals(0f to view.height.toFloat(), view.alpha to view.translationY)
  }
}
