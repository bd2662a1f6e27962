package expo.modules.pushstream

import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CameraStreamTest {
  @Test
  fun startStreamGoesLiveAndReportsStats() {
    ServerSocket(0).use { server ->
      val host = AndroidHost()
      val view = host.createView()
      host.createSurface(view)
      host.expo.callView(view, "startStream", "rtmp://127.0.0.1:${server.localPort}/live/KEY")
      host.until { host.events.any { it.first == "onStreamStats" } }
      assertEquals(listOf("connecting", "live"), host.statuses())
      println(host.events)
    }
  }
}
