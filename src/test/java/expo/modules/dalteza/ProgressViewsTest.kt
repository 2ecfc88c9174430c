/*
 * Checks the two progress views as the host drives them, each bound to a transfer by its
 * transferId prop and updated by the module's setProgress. A test creates views, sets props, calls
 * setProgress and idles the looper so the update lands. It then draws the views into a bitmap and
 * reads what the Canvas shadow recorded.
 */
package expo.modules.dalteza

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLegacyCanvas

/** The legacy Canvas shadow records what a view draws: its arcs and its text. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
class ProgressViewsTest {
  private val host = Host()

  private fun draw(view: View): ShadowLegacyCanvas {
    view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
    view.layout(0, 0, view.measuredWidth, view.measuredHeight)
    // The measured size, taken with UNSPECIFIED specs, also sizes the bitmap.
    val canvas = Canvas(Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888))
    view.draw(canvas)
    return shadowOf(canvas) as ShadowLegacyCanvas
  }

  /**
   * Only the last string drawn counts, so the tests compare a view's final drawText.
   */
  private fun ShadowLegacyCanvas.text() = getDrawnTextEvent(textHistoryCount - 1).text

  @Test fun setProgressMovesTheRingBoundToItsTransferOnly() {
    val bound = host.definition.createView(TransferView::class, host.appContext)
    val other = host.definition.createView(TransferView::class, host.appContext)
    host.setProps(bound, "transferId" to "t1")
    host.setProps(other, "transferId" to "t2")
    // 42 percent, with 420 of 1000 bytes; only the view bound to t1 should change.
    assertEquals(true, host.call("setProgress", "t1", 42f, 420L, 1000L))
    host.idle(300)
    val drawn = draw(bound)
    assertEquals("42%", drawn.text())
    // A full ring is 360 degrees, so 42% sweeps 42 × 3.6 = 151.2.
    assertEquals(42 * 3.6f, drawn.getDrawnArc(drawn.arcPaintHistoryCount - 1).sweepAngle, 0.01f)
    assertEquals("0%", draw(other).text())
  }

  @Test fun recapShowsSizesThroughTheTemplatesAndKeepsThemForAZeroTotal() {
    val recap = host.definition.createView(TransferRecap::class, host.appContext)
    host.setProps(recap, "transferId" to "t3", *recapTemplates)
    // 1572864 is 1.5 × 1024², shown through the MB template as 1.50 MB; 3221225472 is 3 × 1024³,
    // shown as 3.00 GB.
    host.call("setProgress", "t3", 50f, 1572864L, 3221225472L)
    host.idle(50)
    assertEquals("1.50 MB / 3.00 GB", draw(recap).text())
    // A zero total must leave the last sizes on screen.
    host.call("setProgress", "t3", 0f, 0L, 0L)
    host.idle(50)
    assertEquals("1.50 MB / 3.00 GB", draw(recap).text())
  }

  @Test fun viewsTakenOffTheScreenFollowTheirTransferAgainOnceBack() {
    val ring = host.definition.createView(TransferView::class, host.appContext)
    val recap = host.definition.createView(TransferRecap::class, host.appContext)
    host.setProps(ring, "transferId" to "t4")
    host.setProps(recap, "transferId" to "t4", *recapTemplates)
    val layout = FrameLayout(ring.context).also { Robolectric.buildActivity(Activity::class.java).setup().get().setContentView(it) }
    layout.addView(ring)
    layout.addView(recap)
    host.call("setProgress", "t4", 10f, 2048L, 8192L)
    host.idle(300)
    // While detached, the views are expected to keep 10%; once added back, they must show 30%
    // without another setProgress call.
    layout.removeAllViews()
    host.call("setProgress", "t4", 30f, 4096L, 8192L)
    host.idle(300)
    assertEquals("10%" to "2.00 KB / 8.00 KB", draw(ring).text() to draw(recap).text())
    layout.addView(ring)
    layout.addView(recap)
    host.idle(300)
    assertEquals("30%" to "4.00 KB / 8.00 KB", draw(ring).text() to draw(recap).text())
  }

  @Test fun aColourThatAndroidRefusesIsAnError() {
    val view = host.definition.createView(TransferView::class, host.appContext)
    // The setter's exception reaches the caller through setProp, which passes it on.
    assertThrows(IllegalArgumentException::class.java) { host.definition.setProp(view, "progressColor", "bleu") }
  }
}
