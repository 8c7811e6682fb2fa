/*
 * Reads a video's duration and frame rate and decodes its frames at given times, each time through
 * a new MediaMetadataRetriever that is released afterwards. The metadata is read once, lazily, on
 * the first use of durationInNanoseconds or frameRate, and both feed the frame timing in
 * fetchFrameAt. ImageSource wraps a decoding function, so a frame is decoded only when a view asks
 * for it at its own height. The source is parcelled as its Uri alone, so a restored instance reads
 * its metadata again.
 */
package ly.img.android.pesdk.backend.decoder

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt

/** A video file, decoded with Android's MediaMetadataRetriever. Equal by its Uri. */
data class VideoSource(val uri: Uri) : Parcelable {
  /**
   * Duration and frame rate are read in one retriever session. A missing duration counts as 0,
   * which leaves durationInNanoseconds at 0 and the frame rate at the default.
   */
  private val metadata: Pair<Long, Int> by lazy {
    withRetriever {
      val durationInMilliseconds = extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLong() ?: 0L
      val frameCount = extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT)?.toLong()
      // Example: 300 frames over 10000 ms gives 300 * 1000.0 / 10000 = 30 frames per second.
      // Without a frame count or a positive duration, the rate is DEFAULT_FRAME_RATE and no
      // division by the duration happens.
      val frameRate = if (frameCount == null || durationInMilliseconds <= 0) DEFAULT_FRAME_RATE
          else (frameCount * 1000.0 / durationInMilliseconds).roundToInt()
      TimeUnit.MILLISECONDS.toNanos(durationInMilliseconds) to frameRate
    }
  }

  val durationInNanoseconds: Long
    get() = metadata.first

  val frameRate: Int
    get() = metadata.second

  /**
   * The time that [frames] frames take at frameRate, in nanoseconds. For example, 15 frames at 30
   * fps give 1_000_000_000 * 15 / 30 = 500_000_000.
   */
  fun framesDurationInNanoseconds(frames: Int) = TimeUnit.SECONDS.toNanos(frames.toLong()) / frameRate

  /** The frame shown at that time, scaled to [height] pixels, or null where none is decoded. */
  fun fetchFrameAt(timeInNanoseconds: Long, height: Int): Bitmap? {
    // Decoders give frames at their own times: the time is taken down to the start of its frame.
    val frame = timeInNanoseconds * frameRate / TimeUnit.SECONDS.toNanos(1)
    // Example at 30 fps: 1_050_000_000 ns gives frame 31 (31.5, truncated by Long division), whose
    // start is 31 * 1_000_000 / 30 = 1_033_333 µs.
    val frameTimeInMicroseconds = frame * TimeUnit.SECONDS.toMicros(1) / frameRate
    // OPTION_CLOSEST asks for the frame nearest that time, not only a key frame. When the
    // retriever gives no frame, the result is null and nothing is scaled.
    return withRetriever { getFrameAtTime(frameTimeInMicroseconds, MediaMetadataRetriever.OPTION_CLOSEST) }?.let {
      // The height is at least 1, so a zero or negative height still makes a valid bitmap. The
      // width follows the frame's aspect: a 1920x1080 frame at height 90 gives 1920 * 90 / 1080 =
      // 160.
      val scaledHeight = height.coerceAtLeast(1)
      Bitmap.createScaledBitmap(it, (it.width * scaledHeight / it.height).coerceAtLeast(1), scaledHeight, true)
    }
  }

  /**
   * The time is given in microseconds here but in nanoseconds to fetchFrameAt. Nothing is decoded
   * until getBitmap is called on the returned ImageSource.
   */
  fun getThumbnailImageSource(timeInMicroseconds: Long) =
      ImageSource { height -> fetchFrameAt(TimeUnit.MICROSECONDS.toNanos(timeInMicroseconds), height) }

  /**
   * Each call opens and releases its own retriever, so no decoder is held between calls. The
   * finally block releases it even when setDataSource or the block throws.
   */
  private fun <T> withRetriever(block: MediaMetadataRetriever.() -> T): T {
    val retriever = MediaMetadataRetriever()
    try {
      retriever.setDataSource(uri.path)
      return retriever.block()
    } finally {
      retriever.release()
    }
  }

  /**
   * Only the Uri is written; the metadata is read again lazily after the source is read back.
   */
  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeParcelable(uri, flags)
  }

  override fun describeContents() = 0

  companion object {
    const val DEFAULT_FRAME_RATE = 30

    @JvmField
    val CREATOR = object : Parcelable.Creator<VideoSource> {
      // Reads back the one Uri that writeToParcel wrote, using Uri's class loader.
      override fun createFromParcel(source: Parcel) =
          VideoSource(source.readParcelable<Uri>(Uri::class.java.classLoader)!!)

      override fun newArray(size: Int) = arrayOfNulls<VideoSource>(size)
    }
  }
}

/** An image that is decoded when it is asked for, at the height it is shown at. */
class ImageSource(private val decoder: (height: Int) -> Bitmap?) {
  fun getBitmap(height: Int) = decoder(height)
}
