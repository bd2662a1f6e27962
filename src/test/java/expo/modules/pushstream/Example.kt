/*
 * Runnable example that hosts the module through AndroidHost and sets props from system properties
 * and an optional JSON file. It then broadcasts for a set number of seconds while printing every
 * event, and finally stops and prints the diagnostics.
 */
package expo.modules.pushstream

import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start (see README): hosts the module as an app would, broadcasts for a while and prints what it reports. */
@RunWith(RobolectricTestRunner::class)
class Example {
  /**
   * Recursively turns org.json values into Maps and Lists, the plain values that setProp takes.
   */
  private fun plain(v: Any?): Any? =
    when (v) {
      is JSONObject -> v.keys().asSequence().associateWith { plain(v.get(it)) }
      is JSONArray -> (0 until v.length()).map { plain(v.get(it)) }
      else -> v
    }

  @Test
  fun broadcast() {
    val host = AndroidHost()
    val expo = host.expo
    expo.onEvent = { name, payload -> println("$name $payload") }
    val view = host.createView()
    val props = System.getProperty("props")?.let { JSONObject(File(it).readText()) }
    // Only the config and overlay objects are read from the props file; any other keys are
    // ignored.
    for (name in listOf("config", "overlay")) props?.optJSONObject(name)?.let { expo.setProp(view, name, plain(it)) }
    val source = System.getProperty("source", "camera")
    expo.setProp(view, "source", source)
    expo.setProp(view, "micMuted", System.getProperty("micMuted") == "true")
    expo.setProp(view, "systemAudioMuted", System.getProperty("systemAudioMuted") == "true")
    // A screen broadcast needs the granted consent before startStream.
    if (source == "screen") println("requestScreenCapture -> ${host.requestScreenCapture(true).value}")
    // The surface has to exist before the stream starts.
    host.createSurface(view)
    expo.callView(view, "startStream", System.getProperty("url", "rtmp://localhost:1935/live/KEY"))
    val end = System.currentTimeMillis() + 1000 * System.getProperty("seconds", "20").toLong()
    while (System.currentTimeMillis() < end) {
      Thread.sleep(100)
      // Each 100 ms of real time also advances the main looper by 100 ms, so posted reconnects and
      // service starts run.
      host.idle(100)
    }
    expo.callView(view, "stopStream")
    // Lets the stop's posted work run before the diagnostics are read.
    host.idle()
    println(expo.call("getDiagnostics").value)
  }
}
