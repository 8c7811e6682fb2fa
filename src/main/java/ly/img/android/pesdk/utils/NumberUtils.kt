/*
 * Clamping and time helpers. With crossed bounds, 5.clamp(4, 2) is raised to 5 and then lowered to
 * 2.
 */
package ly.img.android.pesdk.utils

import java.util.Locale
import java.util.concurrent.TimeUnit

// Where the bounds cross (min > max), the upper bound wins; nothing throws.
fun Long.clamp(min: Long, max: Long) = coerceAtLeast(min).coerceAtMost(max)
fun Float.clamp(min: Float, max: Float) = coerceAtLeast(min).coerceAtMost(max)
fun Int.clamp(min: Int, max: Int) = coerceAtLeast(min).coerceAtMost(max)

/** Converts this duration from the unit [from] to the unit [to], truncating. */
fun Long.convert(from: TimeUnit, to: TimeUnit) = to.convert(this, from)

object MathUtils {
  @JvmStatic
  fun clamp(value: Long, min: Long, max: Long) = value.clamp(min, max)
}

object TimeUtils {
  /** A duration in nanoseconds as minutes and seconds, for example "1:05". */
  @JvmStatic
  fun convertDurationInText(durationInNanoseconds: Long): String {
    // Seconds are truncated and minutes are not carried into hours: 65.9 s gives 1:05 and 3600 s
    // gives 60:00.
    val seconds = TimeUnit.NANOSECONDS.toSeconds(durationInNanoseconds)
    return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60)
  }
}
