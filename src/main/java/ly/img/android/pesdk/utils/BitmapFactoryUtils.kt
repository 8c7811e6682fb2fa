/*
 * Holds one shared 1x1 bitmap, made once when the object is first used.
 */
package ly.img.android.pesdk.utils

import android.graphics.Bitmap

object BitmapFactoryUtils {
  /** A transparent 1x1 placeholder for a bitmap that is not there yet. */
  @JvmField
  val NOTHING_BITMAP: Bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
}
