/*
 * Holds the preview's play flag, seeking flag, presentation time and seek time. Setting either
 * time, or starting or stopping the video, dispatches its event even when the value does not
 * change. The seeking flag changes without any event, so listeners see it only when they read it
 * while handling some other event.
 */
package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.backend.model.state.manager.StateObservable

/** The playback of the composition: the preview player follows the play flag and the seek time. */
class VideoState : StateObservable() {
  var isPlaying = false
    private set

  var isSeeking = false
    private set

  var presentationTimeInNanoseconds = 0L
    set(value) {
      field = value
      dispatch(PRESENTATION_TIME)
    }

  var seekTimeInNanoseconds = 0L
    set(value) {
      field = value
      dispatch(SEEK_TIME)
    }

  /** The length of the whole composition. */
  val durationInNanoseconds: Long
    get() = stateHandler[VideoCompositionSettings::class].durationInNanoseconds

  fun startVideo() {
    isPlaying = true
    dispatch(PLAYING)
  }

  fun stopVideo() {
    isPlaying = false
    dispatch(PLAYING)
  }

  fun startSeek() {
    isSeeking = true
  }

  fun stopSeek() {
    isSeeking = false
  }

  companion object {
    const val PLAYING = "VideoState.PLAYING"
    const val PRESENTATION_TIME = "VideoState.PRESENTATION_TIME"
    const val SEEK_TIME = "VideoState.SEEK_TIME"
  }
}
