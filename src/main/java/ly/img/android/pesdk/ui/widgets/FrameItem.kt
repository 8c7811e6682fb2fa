/*
 * Represents one video thumbnail at a given time as a non-selectable list item, drawn by
 * VideoFrameViewHolder. Its image is the source's thumbnail at timeInNanoseconds divided by 1000.
 * Equality and hashing use only the source and the time. It is written to a Parcel and rebuilt
 * from one through CREATOR.
 */
package ly.img.android.pesdk.ui.widgets

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import kotlin.jvm.JvmField
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.ui.panels.item.AbstractItem
import ly.img.android.pesdk.ui.video_trim.R

@Keep
open class FrameItem(
    var width: Float = 0f,
    private val videoSource: VideoSource,
    val timeInNanoseconds: Long
) : AbstractItem(null, videoSource.getThumbnailImageSource(timeInNanoseconds / 1000)) {

  override fun getLayout(): Int = R.layout.imgly_list_item_video_frame

  override fun isSelectable(): Boolean = false

  override fun getViewHolderClass(): Class<VideoFrameViewHolder> = VideoFrameViewHolder::class.java

  /**
   * If other is not a FrameItem, the safe cast yields null. The non-null videoSource then differs
   * from null, so the result is false.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true

    val otherFrameItem = other as? FrameItem

    if (videoSource != otherFrameItem?.videoSource) return false
    if (timeInNanoseconds != otherFrameItem?.timeInNanoseconds) return false

    return true
  }

  /**
   * The hash is built from the same two fields as equals, so it stays consistent with it. Two
   * items that differ only in width are equal and share a hash.
   */
  override fun hashCode(): Int {
    var result = videoSource.hashCode()
    result = 31 * result + timeInNanoseconds.hashCode()
    return result
  }

  /* parcel part */

  constructor(parcel: Parcel) : this(
      parcel.readFloat(),
      parcel.readParcelable<VideoSource>(VideoSource::class.java.classLoader)!!,
      parcel.readLong()
  )

  /**
   * Width, source and time are written in the same order that the Parcel constructor reads them
   * back.
   */
  override fun writeToParcel(parcel: Parcel, flags: Int) {
    super.writeToParcel(parcel, flags)
    parcel.writeFloat(width)
    parcel.writeParcelable(videoSource, flags)
    parcel.writeLong(timeInNanoseconds)
  }

  override fun describeContents(): Int = 0

  companion object {
    @JvmField
    val CREATOR: Parcelable.Creator<FrameItem> = object : Parcelable.Creator<FrameItem> {
      override fun createFromParcel(source: Parcel): FrameItem {
        return FrameItem(source)
      }

      override fun newArray(size: Int): Array<FrameItem?> {
        return arrayOfNulls(size)
      }
    }
  }
}
