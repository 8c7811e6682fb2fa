/*
 * Small bound helpers for Long, Int and Float, plus upscaleToLog2, which rounds up to a power of
 * two. For 5, highestOneBit(4) is 4, shifted to 8. For 8, highestOneBit(7) is 4, so the result
 * stays 8.
 */
package ly.img.android.pesdk.kotlin_extension

/** The greater of the two: [value], but at least [minimum]. */
@JvmName("butMinOf")
fun butMin(value: Long, minimum: Long) = if (value < minimum) minimum else value

/** This value, but at least [minimum]. */
fun Long.butMin(minimum: Long) = butMin(this, minimum)
fun Int.butMin(minimum: Int) = if (this < minimum) minimum else this
fun Float.butMin(minimum: Float) = if (this < minimum) minimum else this

/** This value, but at most [maximum]. */
fun Long.butMax(maximum: Long) = if (this > maximum) maximum else this
/**
 * A NaN value is returned unchanged, since comparisons with NaN are false.
 */
fun Float.butMax(maximum: Float) = if (this > maximum) maximum else this

/** The smallest power of two that is not below this value; 1 for values up to 1. */
fun Int.upscaleToLog2() = if (this <= 1) 1 else Integer.highestOneBit(this - 1) shl 1
