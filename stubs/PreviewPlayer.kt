/*
 * Moves presentation time to each seek, and every 33 ms during play advances it by the elapsed
 * uptime, clamped to the trim range, where a negative end means the full duration; it stops the
 * video at the end and does not advance while the video is seeking.
 */
package ly.img.android.pesdk.stubs

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.util.concurrent.TimeUnit
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.model.state.manager.OnEvent
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.utils.clamp

/**
 * Stand-in for the editor's preview player, a renderer that is not rebuilt here: it shows no
 * video, it only moves VideoState's presentation time as the player does, to each seek and forward
 * while the video plays, inside the trim range. At the range's end it stops the video.
 */
class PreviewPlayer(stateHandler: StateHandler) {
  private val videoState = stateHandler[VideoState::class]
  private val trimSettings = stateHandler[TrimSettings::class]
  private val handler = Handler(Looper.getMainLooper())
  private var lastTick = 0L

  private val endTimeInNanoseconds
    get() = trimSettings.endTimeInNanoseconds.let { if (it < 0) videoState.durationInNanoseconds else it }

  private val tick = object : Runnable {
    override fun run() {
      val now = SystemClock.uptimeMillis()
      if (!videoState.isSeeking) {
        val time = (videoState.presentationTimeInNanoseconds + TimeUnit.MILLISECONDS.toNanos(now - lastTick))
            .clamp(trimSettings.startTimeInNanoseconds, endTimeInNanoseconds)
        videoState.presentationTimeInNanoseconds = time
        if (time >= endTimeInNanoseconds) {
          videoState.stopVideo()
          return
        }
      }
      lastTick = now
      handler.postDelayed(this, FRAME_TIME_IN_MILLISECONDS)
    }
  }

  init {
    stateHandler.register(this)
  }

  @OnEvent(VideoState.SEEK_TIME)
  fun onSeek() {
    videoState.presentationTimeInNanoseconds =
        videoState.seekTimeInNanoseconds.clamp(trimSettings.startTimeInNanoseconds, endTimeInNanoseconds)
  }

  @OnEvent(VideoState.PLAYING)
  fun onPlayState() {
    handler.removeCallbacks(tick)
    if (videoState.isPlaying) {
      lastTick = SystemClock.uptimeMillis()
      handler.postDelayed(tick, FRAME_TIME_IN_MILLISECONDS)
    }
  }

  companion object {
    const val FRAME_TIME_IN_MILLISECONDS = 33L
  }
}
