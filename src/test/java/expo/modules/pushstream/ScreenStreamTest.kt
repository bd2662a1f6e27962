package expo.modules.pushstream

import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScreenStreamTest {
  @Test
  fun screenStreamGoesLive() {
    ServerSocket(0).use { server ->
      val host = AndroidHost()
      val view = host.createView()
      host.expo.setProp(view, "source", "screen")
      assertEquals(true, host.requestScreenCapture(true).value)
      host.expo.callView(view, "startStream", "rtmp://127.0.0.1:${server.localPort}/live/KEY")
      host.until { "live" in host.statuses() }
      println(host.events)
    }
  }
}
