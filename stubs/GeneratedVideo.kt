/*
 * Gives Robolectric's retriever shadow a duration in milliseconds, a truncated frame count and one
 * solid bitmap per frame: 4 s at 30 fps makes 120 frames, with frame 99 at 3,300,000 µs.
 */
package ly.img.android.pesdk.stubs

import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaMetadataRetriever
import android.net.Uri
import java.io.File
import java.util.concurrent.TimeUnit
import ly.img.android.pesdk.backend.decoder.VideoSource
import org.robolectric.shadows.ShadowMediaMetadataRetriever

/**
 * Stand-in for the device's video decoder. Robolectric's shadow of MediaMetadataRetriever answers
 * only what is registered with it: this registers a generated video of the given length, frame
 * rate and size, each frame one solid colour that follows its time ([colorAt]).
 */
object GeneratedVideo {
  fun register(path: String, durationInNanoseconds: Long, frameRate: Int, width: Int, height: Int): VideoSource {
    val frameCount = durationInNanoseconds * frameRate / TimeUnit.SECONDS.toNanos(1)
    ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION,
        TimeUnit.NANOSECONDS.toMillis(durationInNanoseconds).toString())
    ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT, frameCount.toString())
    for (frame in 0 until frameCount) {
      val timeInMicroseconds = frame * TimeUnit.SECONDS.toMicros(1) / frameRate
      val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
      bitmap.eraseColor(colorAt(TimeUnit.MICROSECONDS.toNanos(timeInMicroseconds)))
      ShadowMediaMetadataRetriever.addFrame(path, timeInMicroseconds, bitmap)
    }
    return VideoSource(Uri.fromFile(File(path)))
  }

  /** The colour of the frame at that time: its hue turns once every 10 seconds. */
  fun colorAt(timeInNanoseconds: Long): Int =
      Color.HSVToColor(floatArrayOf(TimeUnit.NANOSECONDS.toMillis(timeInNanoseconds) % 10000 * 0.036f, 1f, 1f))
}
