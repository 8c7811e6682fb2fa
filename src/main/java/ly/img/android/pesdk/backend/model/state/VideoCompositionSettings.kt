/*
 * Lists the composition's parts and maps between the global timeline and each part's own video
 * time. The list holds the added parts; when there are none, it holds one part for LoadState's
 * video, which is cached and made again when the loaded source changes. A part's global start is
 * the sum of the trimmed durations of the parts before it, so global times are computed anew from
 * the current list and trims on every call. VideoState takes durationInNanoseconds as the length
 * of the whole composition.
 */
package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.model.state.manager.Settings

/**
 * The videos that play one after another. Without added parts, the video of [LoadState] is the
 * composition's one part.
 */
class VideoCompositionSettings : Settings<VideoCompositionSettings>() {
  private val addedParts = ArrayList<CompositionPart>()
  /**
   * Cached so that the same part object, with its trims, is returned while LoadState's source
   * stays the same.
   */
  private var loadedVideoPart: CompositionPart? = null

  /**
   * Once any part has been added, the loaded video is no longer in the list.
   */
  val videos: List<CompositionPart>
    get() = addedParts.ifEmpty {
      // With no added parts and no loaded video, the list is empty.
      val source = stateHandler[LoadState::class].videoSource ?: return emptyList()
      listOf(loadedVideoPart?.takeIf { it.videoSource == source } ?: CompositionPart(source).also { loadedVideoPart = it })
    }

  val durationInNanoseconds: Long
    get() = videos.sumOf { it.durationInNanoseconds }

  fun addCompositionPart(videoSource: VideoSource) = CompositionPart(videoSource).also {
    // Added parts play in the order they were added.
    addedParts += it
    dispatch(PARTS)
  }

  /**
   * The part that plays at [timeInNanoseconds] (start < time <= end), or the one [offset] parts
   * after it. With [followEndless], a time or offset past either end gives the first or last part.
   */
  fun getPartAtNanoTime(timeInNanoseconds: Long, offset: Int = 0, followEndless: Boolean = false): CompositionPart? {
    val parts = videos
    // The start is exclusive and the end inclusive, so a boundary time belongs to the earlier part
    // and time 0 matches no part. Example with parts of 4 s and 3 s: 4 s gives the first part and
    // 4 s + 1 ns the second.
    var index = parts.indexOfFirst { timeInNanoseconds > it.globalStartInNanoseconds && timeInNanoseconds <= it.globalEndInNanoseconds }
    if (index < 0) {
      if (!followEndless || parts.isEmpty()) return null
      // A time outside every part picks the first part if it is at or below 0, and the last part
      // otherwise.
      index = if (timeInNanoseconds <= 0L) 0 else parts.lastIndex
    }
    // An offset that runs past the list gives null. With followEndless it gives the first part for
    // a negative offset and the last part otherwise.
    return parts.getOrNull(index + offset) ?: if (followEndless) parts[if (offset < 0) 0 else parts.lastIndex] else null
  }

  /** A video in the composition, trimmed to [trimStartInNanoseconds] until [trimEndInNanoseconds] of its own time. */
  inner class CompositionPart(val videoSource: VideoSource) {
    var trimStartInNanoseconds = 0L
    /**
     * Read from the source when the part is made, so a new part starts untrimmed.
     */
    var trimEndInNanoseconds = videoSource.durationInNanoseconds

    /** The length of the whole source video. */
    val lengthInNanoseconds: Long
      get() = videoSource.durationInNanoseconds

    internal val durationInNanoseconds: Long
      get() = trimEndInNanoseconds - trimStartInNanoseconds

    /**
     * Parts are compared by identity, so two parts made from the same video are told apart.
     */
    val globalStartInNanoseconds: Long
      get() = videos.takeWhile { it !== this }.sumOf { it.durationInNanoseconds }

    val globalEndInNanoseconds: Long
      get() = globalStartInNanoseconds + durationInNanoseconds

    /**
     * Example: a part that starts globally at 4 s and is trimmed from 1 s maps global 5 s to 5 - 4
     * + 1 = 2 s of its own video. getGlobalPresentationTimeInNano maps that time back.
     */
    fun getInternalPresentationTimeInNano(globalTimeInNanoseconds: Long) =
        globalTimeInNanoseconds - globalStartInNanoseconds + trimStartInNanoseconds

    fun getGlobalPresentationTimeInNano(internalTimeInNanoseconds: Long) =
        internalTimeInNanoseconds - trimStartInNanoseconds + globalStartInNanoseconds
  }

  companion object {
    const val PARTS = "VideoCompositionSettings.PARTS"
  }
}
