/*
 * Checks that a FrameItem inflates a view as wide as the item and showing the video's frame at the
 * item's time, that it survives a Parcel round trip, and that its equality and hash ignore the
 * width.
 */
package ly.img.android.pesdk.ui.widgets

import android.graphics.drawable.BitmapDrawable
import android.os.Parcel
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageView
import ly.img.android.pesdk.example.EditorHost
import ly.img.android.pesdk.stubs.GeneratedVideo
import ly.img.android.pesdk.ui.video_trim.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FrameItemTest {
  private val host = EditorHost()
  /**
   * A 4 s video at 30 fps and 64 × 36 px, so frames come every 1/30 s and 2 s falls exactly on
   * frame 60.
   */
  private val video = GeneratedVideo.register("/videos/frames.mp4", 4_000_000_000L, 30, 64, 36)

  @Test
  fun bindsTheFrameAtItsTimeAndSurvivesAParcel() {
    val item = FrameItem(30f, video, 2_000_000_000L)
    val view = LayoutInflater.from(host.stateHandler).inflate(item.getLayout(), FrameLayout(host.activity), false)
    // The holder is built by reflection through its single-View constructor, as an adapter would
    // build it, and then bound to the item.
    item.getViewHolderClass().getConstructor(android.view.View::class.java).newInstance(view).bindData(item)
    assertEquals(30, view.layoutParams.width)
    val frame = ((view.findViewById<ImageView>(R.id.image)!!).drawable as BitmapDrawable).bitmap
    assertEquals(44, frame.height)
    assertEquals(GeneratedVideo.colorAt(2_000_000_000L), frame.getPixel(10, 10))

    val parcel = Parcel.obtain()
    item.writeToParcel(parcel, 0)
    // Rewinding is needed before reading, or the creator would start reading at the end of the
    // written data.
    parcel.setDataPosition(0)
    val copy = FrameItem.CREATOR.createFromParcel(parcel)
    assertEquals(item, copy)
    // Width is checked on its own because equality ignores it, so the equality assertion above
    // cannot show that the width survived.
    assertEquals(30f, copy.width, 0f)
  }

  @Test
  fun equalityUsesTheVideoAndTheTimeOnly() {
    val item = FrameItem(30f, video, 1_000_000_000L)
    assertEquals(item, FrameItem(10f, video, 1_000_000_000L))
    assertEquals(item.hashCode(), FrameItem(10f, video, 1_000_000_000L).hashCode())
    assertNotEquals(item, FrameItem(30f, video, 2_000_000_000L))
    assertNotEquals(item, FrameItem(30f, GeneratedVideo.register("/videos/other.mp4", 4_000_000_000L, 30, 64, 36), 1_000_000_000L))
  }
}
