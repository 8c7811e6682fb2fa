/*
 * Lets animators run between mixed number types; for example, 0 to 10 at fraction 0.25 gives 2.5.
 */
package ly.img.android.pesdk.utils

import android.animation.TypeEvaluator

/** Interpolates linearly between any two numbers, giving a Double. */
class DoubleEvaluator : TypeEvaluator<Number> {
  override fun evaluate(fraction: Float, startValue: Number, endValue: Number): Double =
      startValue.toDouble() + fraction * (endValue.toDouble() - startValue.toDouble())
}
