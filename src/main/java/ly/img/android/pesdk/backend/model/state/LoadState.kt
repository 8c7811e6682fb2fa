/*
 * Holds the loaded video. Each assignment, even of the same source or of null, dispatches
 * VIDEO_SOURCE to the StateHandler's listeners.
 */
package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.model.state.manager.StateObservable

/** What the editor has loaded. */
class LoadState : StateObservable() {
  var videoSource: VideoSource? = null
    set(value) {
      field = value
      dispatch(VIDEO_SOURCE)
    }

  companion object {
    const val VIDEO_SOURCE = "LoadState.VIDEO_SOURCE"
  }
}
