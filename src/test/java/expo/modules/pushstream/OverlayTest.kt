/*
 * Checks how OverlayRenderer.render turns an overlay spec into a bitmap, and that the overlay prop
 * redraws the stream's filter image. render builds a spec whose declared size is scaled onto a
 * 100x100 output, and each test reads individual pixels, with 0 meaning nothing was drawn there.
 */
package expo.modules.pushstream

import android.graphics.Bitmap
import android.graphics.Color
import android.util.Base64
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OverlayTest {
  /**
   * Each rect is 10x10 at the given x; y is left out and stays at its default.
   */
  private fun rect(x: Int, color: String, vararg more: Pair<String, Any>) =
    mapOf("type" to "rect", "x" to x, "w" to 10, "h" to 10, "color" to color, *more)

  /**
   * The declared size sets the scale: size 50 on a 100 output doubles every coordinate.
   */
  private fun render(vararg elements: Map<String, Any?>, size: Int = 100) =
    OverlayRenderer.render(RuntimeEnvironment.getApplication(), mapOf("width" to size, "height" to size, "elements" to elements.toList()), 100, 100)

  @Test
  fun overlayIsDrawnAtStreamSizeOnEveryChange() {
    val host = AndroidHost()
    val view = host.createView()
    host.createSurface(view)
    val stream = host.stream(view)!!
    for ((color, hex) in listOf(Color.RED to "#ff0000", Color.GREEN to "#00ff00")) {
      host.expo.setProp(view, "overlay", mapOf("elements" to listOf(rect(0, hex))))
      val bitmap = stream.glInterface.attachedFilter!!.bitmap!!
      // With the default config the bitmap is 1280x720, and it is redrawn for each new overlay.
      assertEquals(Triple(1280, 720, color), Triple(bitmap.width, bitmap.height, bitmap.getPixel(5, 5)))
    }
  }

  @Test
  fun colorsParseShortLongAndAlphaLastWithBadOnesBlack() {
    // "#f80" expands to ff8800, and "#FF000080" puts alpha last, giving 0x80; the unparsable "red"
    // draws black.
    val b = render(rect(0, "#f80"), rect(20, "#00ff00"), rect(40, "#FF000080"), rect(60, "red"))
    assertEquals(Color.rgb(0xff, 0x88, 0), b.getPixel(5, 5))
    assertEquals(Color.GREEN, b.getPixel(25, 5))
    assertEquals(0x80, Color.alpha(b.getPixel(45, 5)))
    assertEquals(Color.BLACK, b.getPixel(65, 5))
  }

  @Test
  fun specSizeScalesOntoOutputAndHiddenElementsAreSkipped() {
    // At size 50, the visible rect covers 0 to 20, so (15, 15) is white. The hidden rect would
    // cover 40 to 60, so (45, 5) stays empty.
    val b = render(rect(0, "#fff"), rect(20, "#fff", "visible" to false), size = 50)
    assertEquals(Color.WHITE, b.getPixel(15, 15))
    assertEquals(0, b.getPixel(45, 5))
  }

  @Test
  fun textShrinksToItsBox() {
    // A size of 60 overflows the 40x20 box, so the text shrinks to fit inside it. Columns from 42
    // on must stay empty, which leaves two pixels of slack.
    val b = render(mapOf("type" to "text", "text" to "WWWWWWWW", "w" to 40, "h" to 20, "size" to 60))
    assertTrue((0 until 40).any { x -> (0 until 20).any { b.getPixel(x, it) != 0 } })
    assertTrue((42 until 100).all { x -> (0 until 100).all { b.getPixel(x, it) == 0 } })
  }

  @Test
  fun dataUriImageIsDrawnAndBadOneSkipped() {
    val png = ByteArrayOutputStream()
    // A 2x2 blue PNG sent as a base64 data URI.
    Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }.compress(Bitmap.CompressFormat.PNG, 100, png)
    val uri = "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP)
    val image = mapOf("type" to "image", "uri" to uri, "w" to 10, "h" to 10)
    // The malformed second URI is skipped, and the rect after it is still drawn.
    val b = render(image, image + mapOf("x" to 20, "uri" to "data:,%%"), rect(40, "#fff"))
    assertEquals(Color.BLUE, b.getPixel(5, 5))
    assertEquals(0, b.getPixel(25, 5))
    assertEquals(Color.WHITE, b.getPixel(45, 5))
  }
}
