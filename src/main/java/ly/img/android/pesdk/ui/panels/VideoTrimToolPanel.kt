/*
 * Drives the video trim tool panel: on attach it finds the current-time and duration labels and a
 * play/pause toggle, and wires the toggle to start or stop playback on the shared VideoState. Two
 * handlers are tied by @OnEvent to state events and marked @MainThread. One keeps the toggle in
 * step with playback. The other recomputes elapsed time and trimmed length in nanoseconds from
 * VideoState and TrimSettings and shows them as minutes and seconds. The panel fades and slides in
 * and out over 300 ms.
 */
package ly.img.android.pesdk.ui.panels

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.view.View
import android.widget.TextView
import android.widget.ToggleButton
import androidx.annotation.Keep
import androidx.annotation.MainThread
import kotlin.math.floor
import ly.img.android.Feature
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.model.state.VideoCompositionSettings
import ly.img.android.pesdk.backend.model.state.manager.OnEvent
import ly.img.android.pesdk.backend.model.state.manager.Settings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.ui.video_trim.R
import ly.img.android.pesdk.utils.SetHardwareAnimatedViews

@Suppress("LeakingThis")
open class VideoTrimToolPanel @Keep constructor(stateHandler: StateHandler)
  : AbstractToolPanel(stateHandler) {
  /**
   * State objects are fetched once, at construction, from the shared StateHandler, so every
   * handler reads the same live instances.
   */
  private val loadState: LoadState = stateHandler[LoadState::class]
  private val videoState: VideoState = stateHandler.get(VideoState::class.java)
  private val trimSettings: TrimSettings = stateHandler.get(TrimSettings::class.java)

  /**
   * The view fields stay null until onAttached, and the handlers use safe calls, so an event that
   * arrives before attach changes nothing.
   */
  private var currentTimeTextView: TextView? = null
  private var durationTextView: TextView? = null

  private var playPauseToggle: ToggleButton? = null


  // Falls back to the duration of one frame at 30 fps when no video source is loaded.
  private val singleFrameDurationDelegate = lazy {
    loadState.videoSource?.framesDurationInNanoseconds(1) ?: ((1000.0 / 30.0) * 1000000).toLong()
  }
  /**
   * The lazy value is computed on the first read and is not recomputed if the video source changes
   * later.
   */
  private val singleFrameDuration: Long by singleFrameDurationDelegate


  override val historySettings: Array<Class<out Settings<*>>>
    get() = arrayOf(TrimSettings::class.java)

  override fun getLayoutResource() = LAYOUT

  final override fun feature() = Feature.TRIM

  override fun onAttached(context: Context, panelView: View) {
    super.onAttached(context, panelView)
    durationTextView = panelView.findViewById(R.id.duration)
    currentTimeTextView = panelView.findViewById(R.id.currentTime)

    playPauseToggle = panelView.findViewById(R.id.playPauseToggle)
    // The click only starts or stops playback; the checked state itself is set by updatePlayState
    // when the PLAYING event fires.
    playPauseToggle?.setOnClickListener {
      if (videoState.isPlaying) {
        videoState.stopVideo()
      } else {
        videoState.startVideo()
      }
    }

  }

  override fun onDetached() {
    super.onDetached()
  }

  @MainThread
  @OnEvent(VideoState.PLAYING)
  open fun updatePlayState() {
    // The toggle is checked while playback is stopped and unchecked while playing.
    playPauseToggle?.isChecked = !videoState.isPlaying
  }

  @MainThread
  @OnEvent(VideoState.PRESENTATION_TIME, TrimSettings.TRIM, LoadState.VIDEO_SOURCE, VideoCompositionSettings.PARTS)
  open fun updateTimeViews() {
    // Elapsed time is counted from the trim start rather than from the start of the video.
    val time = butMin(videoState.presentationTimeInNanoseconds - trimSettings.startTimeInNanoseconds, 0)
    // A negative end time means no end trim is set, so the full video duration is used. For
    // example, start 2e9, end -1 and duration 10e9 give a stopTime of 10e9 and a duration of 8e9.
    val stopTime =
        if (trimSettings.endTimeInNanoseconds < 0) videoState.durationInNanoseconds
        else trimSettings.endTimeInNanoseconds

    val duration = butMin(stopTime - trimSettings.startTimeInNanoseconds, 0)
    currentTimeTextView?.run {
      // Nanoseconds become whole seconds, which are then split into minutes and seconds. For
      // example, 125.7e9 ns gives 125 s, which shows as minute 2, second 5.
      val timeInSeconds = time / 1000.0 / 1000.0 / 1000.0
      val timeS = timeInSeconds.toLong()
      val timeSecondOfMinute = (timeS % 60.0f).toLong()
      val timeM = floor(timeS / 60.0f).toLong()
      text = resources.getString(R.string.vesdk_trim_current_time, timeM, timeSecondOfMinute)

    }
    durationTextView?.run {
      val durationInSeconds = duration / 1000.0 / 1000.0 / 1000.0
      val durationS = durationInSeconds.toLong()
      val durationSecondOfMinute = (durationS % 60.0f).toLong()
      val durationM = floor(durationS / 60.0f).toLong()
      text = resources.getString(R.string.vesdk_trim_duration, durationM, durationSecondOfMinute)
    }
  }

  /**
   * The panel starts one full panel height below its place at alpha 0, then rises and fades in
   * together.
   */
  override fun createShowAnimator(panelView: View): Animator {
    return AnimatorSet().apply {
      playTogether(
          ObjectAnimator.ofFloat(panelView, "alpha", 0f, 1f),
          ObjectAnimator.ofFloat(panelView, "translationY", panelView.height.toFloat(), 0f)
      )
      addListener(SetHardwareAnimatedViews(panelView))
      duration = 300
    }
  }

  /**
   * This mirrors the show animation: the panel fades out while it slides down by its own height.
   */
  override fun createExitAnimator(panelView: View): Animator {
    return AnimatorSet().apply {
      playTogether(
          ObjectAnimator.ofFloat(panelView, "alpha", 1f, 0f),
          ObjectAnimator.ofFloat(panelView, "translationY", 0f, panelView.height.toFloat())
      )
      addListener(SetHardwareAnimatedViews(panelView))
      duration = 300
    }
  }

  companion object {
    private val LAYOUT = R.layout.imgly_panel_tool_video_trim
    const val TOOL_ID = "imgly_tool_trim"
  }
}
