/*
 * Base of list items. Each item gives its layout and view holder class, says whether it can be
 * selected, and carries an optional name and an image that is decoded on request.
 */
package ly.img.android.pesdk.ui.panels.item

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.LayoutRes
import ly.img.android.pesdk.backend.decoder.ImageSource

/**
 * An item of a list: the list inflates [getLayout] and makes the [getViewHolderClass] with that
 * view (a constructor taking the View) to bind the item.
 */
abstract class AbstractItem(val name: String?, val imageSource: ImageSource?) : Parcelable {
  @LayoutRes
  abstract fun getLayout(): Int

  abstract fun isSelectable(): Boolean

  /**
   * The class needs a constructor that takes the View.
   */
  abstract fun getViewHolderClass(): Class<*>

  /** Writes nothing: each item writes and reads its own fields. */
  override fun writeToParcel(parcel: Parcel, flags: Int) {}
}
