/*
 * Exposes a native module named PushStream with three parts: a diagnostics function that reads
 * this process's logcat, a screen-capture permission request, and a view whose props and functions
 * are forwarded to PushStreamView. The permission flow is split across two handlers that share
 * state in ScreenCapture. requestScreenCapture parks its promise there and launches the system
 * prompt with request code 23630. OnActivityResult stores the grant and resolves that promise. The
 * capture request and the stream functions run on the main queue.
 */
package expo.modules.pushstream

import android.app.Activity
import android.content.Context
import android.media.projection.MediaProjectionManager
import android.os.Build
import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.views.decorators.UseCSSProps

class PushStreamModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("PushStream")

    // Returns this process's recent logcat lines, filtered to streaming-related
    // entries, with stream keys in RTMP URLs masked.
    AsyncFunction("getDiagnostics") {
      try {
        val pid = android.os.Process.myPid()
        // The -d flag dumps the buffer and exits instead of following it, -t 800 limits the dump
        // to the last 800 lines, and --pid keeps only this process's entries.
        val process = Runtime.getRuntime().exec(
          arrayOf("logcat", "-d", "-v", "time", "-t", "800", "--pid=$pid"),
        )
        // Output is read fully before waitFor, so the child cannot block on a full pipe while this
        // thread waits for it to exit.
        val raw = process.inputStream.bufferedReader().readText()
        process.waitFor()

        val header = "${Build.MANUFACTURER} ${Build.MODEL} · Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})"
        val keep = Regex("PushStream|CleanScreenAudio|Rtmp|AudioEncoder|VideoEncoder|ScreenSource|MediaProjection|AndroidRuntime|FATAL|Exception|E/")
        // Lines that may carry the stream key are dropped entirely.
        val secretLines =
          Regex("CommandsManager|releaseStream|FCPublish|publish")
        val url = Regex("(rtmps?://[^\\s/]+/[^\\s/]+/)[^\\s,\\]]+")
        // Only the last 250 lines that pass both filters are returned, after the header line.
        val masked =
          raw.lineSequence()
            .filter { keep.containsMatchIn(it) && !secretLines.containsMatchIn(it) }
            // Keep the host/app path but mask the stream-key segment.
            .map { url.replace(it, "\$1•••") }
            .toList()
            .takeLast(250)
        "$header\n" + masked.joinToString("\n")
      } catch (e: Exception) {
        "Could not read logs: ${e.message}"
      }
    }

    // Prompts for screen-capture; resolves true if granted.
    AsyncFunction("requestScreenCapture") { promise: Promise ->
      val activity = appContext.currentActivity
      if (activity == null) {
        promise.resolve(false)
        return@AsyncFunction
      }
      // An earlier request still waiting is resolved false, so its caller is not left hanging once
      // the slot is overwritten.
      ScreenCapture.pendingPromise?.resolve(false)
      ScreenCapture.pendingPromise = promise
      val mpm = activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
      @Suppress("DEPRECATION")
      activity.startActivityForResult(mpm.createScreenCaptureIntent(), 23630)
    }.runOnQueue(Queues.MAIN)

    // Stores the screen-capture grant and resolves the pending request.
    OnActivityResult { _, payload ->
      if (payload.requestCode == 23630) {
        // A grant needs both RESULT_OK and a result intent; otherwise setGrant receives null data.
        val granted = payload.resultCode == Activity.RESULT_OK && payload.data != null
        ScreenCapture.setGrant(payload.resultCode, if (granted) payload.data else null)
        ScreenCapture.pendingPromise?.resolve(granted)
        ScreenCapture.pendingPromise = null
      }
    }

    View(PushStreamView::class) {
      UseCSSProps()
      Events("onStreamStatus", "onStreamStats")

      // Missing or non-numeric entries fall back to the StreamConfig defaults.
      Prop("config") { view: PushStreamView, map: Map<String, Any?>? ->
        val d = StreamConfig()
        // The as? Number cast accepts any numeric type, so 30.0 becomes 30, while a string such as
        // "30" falls back to the default.
        fun i(key: String, def: Int): Int = (map?.get(key) as? Number)?.toInt() ?: def
        view.setConfig(StreamConfig(
          width = i("width", d.width),
          height = i("height", d.height),
          fps = i("fps", d.fps),
          videoBitrate = i("videoBitrate", d.videoBitrate),
          audioBitrate = i("audioBitrate", d.audioBitrate),
          sampleRate = i("sampleRate", d.sampleRate),
        ))
      }
      Prop("overlay") { view: PushStreamView, map: Map<String, Any?>? ->
        view.setOverlay(map)
      }
      // A null source is replaced with "camera".
      Prop("source") { view: PushStreamView, src: String? -> view.setSource(src ?: "camera") }
      // A null value counts as not muted.
      Prop("micMuted") { view: PushStreamView, muted: Boolean? -> view.setMicMuted(muted == true) }
      Prop("systemAudioMuted") { view: PushStreamView, muted: Boolean? ->
        view.setSystemAudioMuted(muted == true)
      }

      AsyncFunction("startStream") { view: PushStreamView, url: String ->
        view.startStream(url)
      }.runOnQueue(Queues.MAIN)

      AsyncFunction("stopStream") { view: PushStreamView -> view.stopStream() }
        .runOnQueue(Queues.MAIN)

      AsyncFunction("switchCamera") { view: PushStreamView -> view.switchCamera() }
        .runOnQueue(Queues.MAIN)
    }
  }
}
