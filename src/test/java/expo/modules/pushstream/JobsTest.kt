/*
 * Robolectric tests that drive PushStreamView and the module through AndroidHost, against the
 * stream classes shown under com.pedro. Each test gets a local ServerSocket as the endpoint. The
 * stream only opens a TCP connection there, and the operating system's backlog completes that
 * connection without any accept call. Statuses come from onStreamStatus events in order. start()
 * drives either source up to "live", waiting in real time because connections and stats run on
 * background threads.
 */
package expo.modules.pushstream

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.util.Log
import android.view.ViewGroup
import com.pedro.encoder.input.sources.video.Camera2Source
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
class JobsTest {
  /**
   * Port 0 takes any free port.
   */
  private val server = ServerSocket(0)
  private val url = "rtmp://127.0.0.1:${server.localPort}/live/KEY"
  private val host = AndroidHost()
  private val view = host.createView()
  private val expo = host.expo

  @After
  fun close() = server.close()

  private fun stream() = host.stream(view)

  private fun last() = host.events.last().second

  private fun count(status: String) = host.statuses().count { it == status }

  /**
   * Returns non-null once stopService has been called on the service.
   */
  private fun stopped() = shadowOf(RuntimeEnvironment.getApplication()).nextStoppedService

  private fun start(source: String = "camera") {
    if (source == "camera") host.createSurface(view) else expo.setProp(view, "source", source)
    if (source == "screen") host.requestScreenCapture(true)
    expo.callView(view, "startStream", url)
    host.until { "live" in host.statuses() }
  }

  @Test
  fun diagnosticsKeepStreamingLinesAndHideKeys() {
    Log.i("PushStream", "to rtmp://h/app/SECRET1")
    Log.i("PushStream", "FCPublish SECRET2")
    Log.i("Other", "unrelated")
    val text = expo.call("getDiagnostics").value as String
    assertTrue(text.startsWith("${Build.MANUFACTURER} ${Build.MODEL} · Android ${Build.VERSION.RELEASE} (API 35)\n"))
    // Only the last path segment, the stream key, is masked.
    assertTrue("I/PushStream: to rtmp://h/app/•••" in text)
    assertFalse("SECRET" in text || "unrelated" in text)
  }

  @Test
  fun screenCaptureConsentResolvesTrueOnlyWhenGranted() {
    assertEquals(true, host.requestScreenCapture(true).value)
    assertEquals(false, host.requestScreenCapture(false).value)
    // A pending request resolves false as soon as a newer one begins.
    val superseded = expo.call("requestScreenCapture")
    host.requestScreenCapture(true)
    assertEquals(false, superseded.value)
    // With no current activity there is nothing to launch consent from, so the request resolves
    // false.
    expo.currentActivity = null
    assertEquals(false, expo.call("requestScreenCapture").value)
  }

  @Test
  fun configPropTruncatesFallsBackAndRebuildsOnlyWhileIdle() {
    host.createSurface(view)
    val first = stream()
    // 640.9 truncates to 640, the unparsable "x" falls back to the default 720, and a Long is
    // accepted, as the overlay bitmap of 640x720 shows.
    expo.setProp(view, "config", mapOf("width" to 640.9, "height" to "x", "audioBitrate" to 64_000L))
    val rebuilt = stream()!!
    assertNotSame(first, rebuilt)
    assertTrue(rebuilt.isOnPreview)
    val overlay = rebuilt.glInterface.attachedFilter!!.bitmap!!
    assertEquals(640 to 720, overlay.width to overlay.height)
    start()
    // While streaming, a config change does not rebuild the stream.
    expo.setProp(view, "config", mapOf("width" to 320))
    assertSame(rebuilt, stream())
    host.until { host.events.any { it.first == "onStreamStats" } }
    // Each second writes (2_500_000 + 64_000) / 8 bytes and reports them times 8, giving
    // 2_564_000.
    assertEquals(2_564_000L, last()["bitrate"])
  }

  @Test
  fun cameraPreviewsWithOverlayOnceSurfaceIsCreated() {
    host.createSurface(view)
    assertTrue(stream()!!.isOnPreview)
    assertNotNull(stream()!!.glInterface.attachedFilter)
  }

  @Test
  fun cameraStreamGoesLiveFromForegroundService() {
    start()
    // The reported message drops the key segment from the URL.
    assertEquals(mapOf("status" to "connecting", "message" to "rtmp://127.0.0.1:${server.localPort}/live"), host.events[0].second)
    assertNotNull(shadowOf(host.services[0].get()).lastForegroundNotification)
  }

  @Test
  fun cameraStartFailsWhenEncoderOrStartRefuses() {
    // An odd width fails prepareVideo's check before any connection is attempted, so only "error"
    // is reported. The next URL has a space that URI rejects after "connecting" has been reported.
    expo.setProp(view, "config", mapOf("width" to 641))
    expo.callView(view, "startStream", url)
    expo.setProp(view, "config", mapOf("width" to 640))
    expo.callView(view, "startStream", "rtmp://bad host/x")
    host.idle()
    assertEquals(listOf("error", "connecting", "error"), host.statuses())
    assertTrue((last()["message"] as String).startsWith("Could not start broadcast: "))
  }

  @Test
  fun screenStreamNeedsGrantAndEndsWhenSystemStopsIt() {
    expo.setProp(view, "source", "screen")
    expo.callView(view, "startStream", url)
    host.idle()
    assertEquals("Screen sharing permission was not granted", last()["message"])
    start("screen")
    assertTrue(stream()!!.audioSource is CleanScreenAudioSource)
    // Plays the system ending the projection through the callback registered by ScreenSource.
    host.projectionCallback!!.onStop()
    host.idle()
    assertEquals(mapOf("status" to "error", "message" to "Screen sharing was stopped"), last())
    assertNull(stream())
  }

  @Test
  fun stopStreamGoesIdleAndCameraKeepsPreview() {
    start()
    expo.callView(view, "stopStream")
    host.idle()
    assertEquals("idle", host.statuses().last())
    assertNotNull(stopped())
    assertTrue(stream()!!.isOnPreview && !stream()!!.isStreaming)
  }

  @Test
  fun lostConnectionReconnectsAndAuthErrorEnds() {
    start()
    server.close()
    host.until { count("reconnecting") > 0 }
    // An auth error ends the broadcast instead of retrying.
    view.onAuthError()
    host.idle()
    assertEquals("Authentication failed - check your stream key", last()["message"])
  }

  @Test
  fun successRestoresRetryBudgetThenItRunsOut() {
    val port = server.localPort
    server.close()
    // Advances 5000 ms so the reconnect that reTry posted fires, then waits for one more
    // "reconnecting" or an error.
    fun retry() = count("reconnecting").let { seen -> host.idle(5000); host.until { count("reconnecting") > seen || "error" in host.statuses() } }
    expo.callView(view, "startStream", url)
    host.until { count("reconnecting") == 1 }
    // 38 more retries bring the count to 39 without exhausting the budget.
    repeat(38) { retry() }
    ServerSocket(port).use {
      host.idle(5000)
      host.until { "live" in host.statuses() }
    }
    // The success restores the budget, and the first failure after it is the 40th event.
    host.until { count("reconnecting") == 40 }
    repeat(40) { retry() }
    // The restored budget covers events 40 through 79, 40 retries in all; the next failure reports
    // an error.
    assertEquals(listOf(79, "error"), listOf(count("reconnecting"), host.statuses().last()))
    assertTrue((last()["message"] as String).startsWith("Connection lost: "))
    assertFalse("idle" in host.statuses())
  }

  @Test
  fun statsReportBitrateAndAdapterSetsIt() {
    start()
    host.until { host.events.count { it.first == "onStreamStats" } == 2 }
    // The first report is 2_500_000 + 128_000. The second, 2_756_000, equals 2_628_000 + 128_000,
    // so the video bitrate was set to the first reported value.
    assertEquals(listOf(2_628_000L, 2_756_000L), host.events.filter { it.first == "onStreamStats" }.map { it.second["bitrate"] })
  }

  @Test
  fun switchCameraFlipsTheCamera() {
    host.createSurface(view)
    expo.callView(view, "switchCamera")
    assertTrue((stream()!!.videoSource as Camera2Source).isFrontCamera)
  }

  @Test
  fun muteReachesMicrophoneAndScreenInputs() {
    host.createSurface(view)
    expo.setProp(view, "micMuted", true)
    // Muting the microphone mutes the whole source, and read's frames then arrive as zeros.
    assertTrue(stream()!!.audioSource.isMuted)
    expo.setProp(view, "micMuted", false)
    expo.setProp(view, "systemAudioMuted", true)
    start("screen")
    var frame: ByteArray? = null
    stream()!!.audioSource.start { frame = it }
    host.until { frame != null }
    // With recorders filling bytes of 1, each sample is 257. With system audio muted, only the
    // microphone's 257 remains, whose low byte is 1; if both inputs were mixed, 514 would give 2.
    assertEquals(1.toByte(), frame!![0])
  }

  @Test
  fun notificationStopActionStopsStream() {
    start()
    // The Stop action reaches the service as ACTION_STOP, and the service calls onStopRequested.
    shadowOf(host.services[0].get()).lastForegroundNotification.actions[0].actionIntent.send()
    host.idle()
    assertEquals("idle", host.statuses().last())
  }

  @Test
  fun detachStopsServiceAndReleasesStream() {
    start()
    (view.parent as ViewGroup).removeView(view)
    // Detaching releases the stream and stops the service.
    assertNull(stream())
    assertNotNull(stopped())
  }

  @Test
  fun quietAfterStopAndErrorWithoutProjection() {
    start()
    expo.callView(view, "stopStream")
    // A failure reported after stopStream produces no status.
    view.onConnectionFailed("late")
    host.idle()
    assertEquals(listOf("connecting", "live", "idle"), host.statuses())
    host.events.clear()
    expo.setProp(view, "source", "screen")
    host.requestScreenCapture(true)
    expo.callView(view, "startStream", url)
    // Stopping before the projection arrives still stops that projection, exactly once.
    expo.callView(view, "stopStream")
    host.idle()
    assertEquals(listOf("connecting", "idle"), host.statuses())
    assertEquals(1, host.stoppedProjections)
    // An OK result with an empty Intent carries no projection token, so the service's
    // getMediaProjection fails and delivers null.
    expo.onActivityResult(host.activity, 23630, Activity.RESULT_OK, Intent())
    expo.callView(view, "startStream", url)
    host.idle()
    assertEquals("Could not start screen capture. Please try again.", last()["message"])
  }
}
