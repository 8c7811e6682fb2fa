/*
 * Binds a FrameItem: it sets the row's width from the item and decodes the item's frame at the
 * layout height.
 */
package ly.img.android.pesdk.ui.widgets

import android.view.View
import android.widget.ImageView
import androidx.annotation.Keep
import kotlin.math.roundToInt
import ly.img.android.pesdk.ui.video_trim.R

/** Shows a [FrameItem]: its frame at the view's height, [FrameItem.width] wide. */
class VideoFrameViewHolder @Keep constructor(val view: View) {
  private val imageView: ImageView = view.findViewById(R.id.image)!!

  fun bindData(item: FrameItem) {
    val layoutParams = view.layoutParams
    layoutParams.width = item.width.roundToInt()
    view.layoutParams = layoutParams
    // The frame is decoded here on the calling thread. With no image source, the image is cleared.
    imageView.setImageBitmap(item.imageSource?.getBitmap(layoutParams.height))
  }
}
