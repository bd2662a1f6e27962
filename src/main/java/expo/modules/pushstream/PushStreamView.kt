/*
 * Hosts a SurfaceView preview and drives a GenericStream broadcast from either the camera or a
 * MediaProjection screen capture, reporting status and bitrate to JavaScript through two event
 * dispatchers. ensureStream lazily builds and prepares the encoder from the current config, and
 * releaseStream tears it down along with any projection. setConfig and setSource rebuild the
 * stream only while no broadcast is live. Camera streams preview from the surface callbacks, while
 * screen streams wait for a projection handed over by ScreenCapture after StreamService starts.
 * userStopped marks a stop or error so that late connection callbacks neither retry nor report
 * again.
 */
package expo.modules.pushstream

import android.content.Context
import android.media.projection.MediaProjection
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.ViewGroup
import android.widget.LinearLayout
import com.pedro.common.ConnectChecker
import com.pedro.encoder.TimestampMode
import com.pedro.encoder.input.gl.render.filters.`object`.ImageObjectFilterRender
import com.pedro.encoder.input.sources.audio.InternalAudioSource
import com.pedro.encoder.input.sources.audio.MicrophoneSource
import com.pedro.encoder.input.sources.audio.MixAudioSource
import com.pedro.encoder.input.sources.video.Camera2Source
import com.pedro.encoder.input.sources.video.ScreenSource
import com.pedro.library.generic.GenericStream
import com.pedro.library.util.BitrateAdapter
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.MapEventDispatcher
import expo.modules.kotlin.views.ExpoView

/**
 * With a 5 second delay, 40 retries allow roughly 200 seconds of reconnect attempts before the
 * broadcast ends with an error.
 */
private const val MAX_RETRIES = 40
private const val RETRY_DELAY_MS = 5000L
private const val TAG = "PushStream"

// Preview and broadcast view for a camera or screen source.
// The stream is rebuilt whenever the source or the config changes while idle.
class PushStreamView(
  context: Context,
  appContext: AppContext,
) : ExpoView(context, appContext),
  ConnectChecker {
  /**
   * Status payloads carry "status" plus an optional "message", and stats payloads carry "bitrate".
   */
  private val onStreamStatus by MapEventDispatcher()
  private val onStreamStats by MapEventDispatcher()

  /**
   * Connection callbacks post here before touching stream state or dispatching events.
   */
  private val main = Handler(Looper.getMainLooper())
  private val surfaceView = SurfaceView(context)

  private var stream: GenericStream? = null
  private var config = StreamConfig()
  /**
   * Either "camera" or "screen"; any value other than "camera" skips the camera preview path, and
   * finish treats only "screen" as needing full teardown.
   */
  private var source = "camera"

  private var projection: MediaProjection? = null
  /**
   * Set by stopStream and endWithError and cleared by startStream; late projection and connection
   * callbacks check it to avoid restarting or re-reporting.
   */
  private var userStopped = false
  private var overlaySpec: Map<String, Any?>? = null
  private var overlayFilter = ImageObjectFilterRender()
  /**
   * Reset whenever a new stream is built, because the filter must be set on that stream's
   * glInterface once.
   */
  private var filterAttached = false
  private var bitrateAdapter: BitrateAdapter? = null
  private var micMuted = false
  private var systemAudioMuted = false

  init {
    addView(surfaceView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    surfaceView.holder.addCallback(
      object : SurfaceHolder.Callback {
        override fun surfaceCreated(holder: SurfaceHolder) {
          // Screen streams get their video from the projection, so only the camera source previews
          // on this surface.
          if (source != "camera") return
          val s = ensureStream() ?: return
          if (!s.isOnPreview) s.startPreview(surfaceView)
          attachOverlay()
        }

        override fun surfaceChanged(
          holder: SurfaceHolder,
          format: Int,
          width: Int,
          height: Int,
        ) {
          // Keeps the GL preview matched to the view size after layout changes.
          stream?.glInterface?.setPreviewResolution(width, height)
        }

        override fun surfaceDestroyed(holder: SurfaceHolder) {
          val s = stream
          if (s != null && s.isOnPreview) s.stopPreview()
        }
      },
    )
    // Lets the service's stop request end the broadcast the same way the user's stop does; it is
    // cleared on detach.
    StreamService.onStopRequested = { stopStream() }
  }

  /**
   * Returns the existing stream unchanged, so config changes take effect only after releaseStream.
   * Returns null and emits an error if video or audio cannot be prepared.
   */
  private fun ensureStream(): GenericStream? {
    stream?.let { return it }

    val s = GenericStream(context, this)
    // Orientation is auto-handled only for the camera; screen frames keep their own orientation.
    s.glInterface.setAutoHandleOrientation(source == "camera")
    s.streamClient.setReTries(MAX_RETRIES)
    // Clock-based timestamps for both video and audio.
    s.setTimestampMode(TimestampMode.CLOCK, TimestampMode.CLOCK)

    val videoOk =
      try {
        s.prepareVideo(
          config.width,
          config.height,
          config.videoBitrate,
          config.fps,
        )
      } catch (e: IllegalArgumentException) {
        // Not every phone's encoder supports every requested width/height.
        Log.e(TAG, "prepareVideo failed", e)
        false
      }

    // Tried in order until one of them prepares.
    val audioCandidates = listOf(config.sampleRate to config.audioBitrate, 44100 to 128000)
    var audioOk = false
    // Audio is not attempted when video failed, so audioOk stays false and the stream is released
    // below.
    if (videoOk) {
      for ((sr, abr) in audioCandidates) {
        audioOk =
          try {
            s.prepareAudio(sr, true, abr)
          } catch (e: Exception) {
            Log.e(TAG, "prepareAudio $sr/$abr failed", e)
            false
          }
        Log.i(TAG, "prepareAudio ${sr}Hz ${abr / 1000}kbps -> $audioOk")
        if (audioOk) break
      }
    }
    Log.i(TAG, "ensureStream source=$source ${config.width}x${config.height} video=$videoOk audio=$audioOk")

    // A half-prepared stream is released here, never kept, so a later call retries from scratch.
    if (!videoOk || !audioOk) {
      emitStatus("error", "Device could not configure encoder for ${config.width}x${config.height}")
      s.release()
      return null
    }

    stream = s
    // A fresh filter goes with each new stream; the old one belonged to the released stream.
    overlayFilter = ImageObjectFilterRender()
    filterAttached = false
    // For example, a 2,500,000 video and 128,000 audio bitrate cap the adapter at 2,628,000; it
    // lowers or raises the live video bitrate through setVideoBitrateOnFly.
    bitrateAdapter =
      BitrateAdapter {
        stream?.setVideoBitrateOnFly(it)
      }.also { it.setMaxBitrate(config.videoBitrate + config.audioBitrate) }
    // Reapplies the saved mute flags to the new audio source.
    applyMute()
    return s
  }

  private fun releaseStream() {
    val s = stream
    // The field is cleared before cleanup so that callbacks running during stop see no stream.
    // Each step is wrapped separately so one failure does not skip the release.
    stream = null
    bitrateAdapter = null
    if (s != null) {
      safe { if (s.isStreaming) s.stopStream() }
      safe { if (s.isOnPreview) s.stopPreview() }
      safe { s.release() }
    }
    val p = projection
    projection = null
    p?.let { safe { it.stop() } }
  }

  /**
   * Exceptions during cleanup are logged and swallowed.
   */
  private inline fun safe(block: () -> Unit) {
    try {
      block()
    } catch (e: Exception) {
      Log.w(TAG, "cleanup", e)
    }
  }

  private fun attachOverlay() {
    val s = stream ?: return
    if (!filterAttached) {
      s.glInterface.setFilter(overlayFilter)
      filterAttached = true
    }
    renderOverlay()
  }

  private fun renderOverlay() {
    // The overlay is rendered at the encoder frame size, so it changes only after setConfig
    // rebuilds the stream or after setOverlay.
    val bmp = OverlayRenderer.render(context, overlaySpec, config.width, config.height)
    overlayFilter.setImage(bmp)
    // Image already matches frame size; identity transform.
    overlayFilter.setScale(100f, 100f)
    overlayFilter.setPosition(0f, 0f)
  }

  fun setConfig(newConfig: StreamConfig) {
    // Relies on StreamConfig equality, so an equal config does nothing.
    if (newConfig == config) return
    config = newConfig
    // Rebuilt only while not streaming; a live session keeps its encoder.
    val s = stream
    if (s != null && !s.isStreaming) {
      val wasOnPreview = s.isOnPreview
      releaseStream()
      if (source == "camera") {
        val ns = ensureStream() ?: return
        // Preview restarts only if it was running and the surface still exists; otherwise
        // surfaceCreated starts it later.
        if (wasOnPreview && surfaceView.holder.surface.isValid) ns.startPreview(surfaceView)
        attachOverlay()
      }
    }
  }

  fun setSource(value: String) {
    if (value == source) return
    // The source cannot change mid-broadcast; the call is ignored, and source keeps its old value.
    if (stream?.isStreaming == true) return
    source = value
    releaseStream()
    if (source == "camera" && surfaceView.holder.surface.isValid) {
      ensureStream()?.let {
        it.startPreview(surfaceView)
        attachOverlay()
      }
    }
  }

  fun setOverlay(spec: Map<String, Any?>?) {
    overlaySpec = spec
    // Without a stream the spec is only stored; attachOverlay renders it later.
    if (stream != null) renderOverlay()
  }

  fun startStream(url: String) {
    if (stream?.isStreaming == true) return
    userStopped = false

    if (source == "screen") {
      startScreenStream(url)
      return
    }

    val s = ensureStream() ?: return
    emitStatus("connecting", url.substringBeforeLast('/'))
    StreamService.startCamera(context.applicationContext)
    try {
      s.startStream(url)
    } catch (e: Exception) {
      Log.e(TAG, "camera stream start failed", e)
      endWithError("Could not start broadcast: ${e.message ?: e.javaClass.simpleName}")
    }
  }

  private fun startScreenStream(url: String) {
    // A grant is consumed once, so each screen broadcast needs fresh consent.
    val grant = ScreenCapture.consumeGrant()
    if (grant == null) {
      emitStatus("error", "Screen sharing permission was not granted")
      return
    }
    Log.i(TAG, "screen: consent ok, starting service")
    emitStatus("connecting", url.substringBeforeLast('/'))

    // Registered before StreamService.startScreen so the projection callback is in place when the
    // service starts.
    ScreenCapture.setOnProjection { proj ->
      Log.i(TAG, "screen: projection delivered=${proj != null} userStopped=$userStopped")
      if (proj == null) {
        endWithError("Could not start screen capture. Please try again.")
        return@setOnProjection
      }
      if (userStopped) {
        // Cancelled before the projection arrived: release it, don't stream.
        proj.stop()
        return@setOnProjection
      }
      // Any camera stream is released so ensureStream builds one for the screen, with orientation
      // handling off.
      releaseStream()
      projection = proj
      try {
        val s = ensureStream() ?: run {
          endWithError("This phone could not start the video encoder")
          return@setOnProjection
        }
        val cb =
          object : MediaProjection.Callback() {
            override fun onStop() {
              main.post {
                // The identity check ignores stop events from an older projection that has since
                // been replaced.
                if (!userStopped && projection === proj) {
                  endWithError("Screen sharing was stopped")
                }
              }
            }
          }
        s.changeVideoSource(ScreenSource(context, proj, cb))
        // The screen audio source is only attached from Android Q upward; below that, the prepared
        // default audio source is kept.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          s.changeAudioSource(CleanScreenAudioSource(proj))
        }
        applyMute()
        attachOverlay()
        Log.i(TAG, "screen: sources ready, connecting")
        s.startStream(url)
        Log.i(TAG, "screen: startStream called")
      } catch (e: Exception) {
        Log.e(TAG, "screen stream start failed", e)
        endWithError("Could not start screen broadcast: ${e.message ?: e.javaClass.simpleName}")
      }
    }
    StreamService.startScreen(context.applicationContext, grant.first, grant.second)
  }

  fun stopStream() {
    // The flag is set before finish so that disconnect and failure callbacks fired by the stop are
    // ignored.
    userStopped = true
    finish()
    emitStatus("idle", null)
  }

  private fun endWithError(reason: String) {
    userStopped = true
    finish()
    emitStatus("error", reason)
  }

  private fun finish() {
    // Screen streams are fully released because their projection cannot be reused for another
    // broadcast.
    if (source == "screen") {
      releaseStream()
    } else {
      // Camera keeps its stream and preview; only the broadcast stops.
      stream?.let { safe { if (it.isStreaming) it.stopStream() } }
    }
    StreamService.stop(context.applicationContext)
  }

  fun switchCamera() {
    (stream?.videoSource as? Camera2Source)?.switchCamera()
  }

  fun setMicMuted(value: Boolean) {
    micMuted = value
    applyMute()
  }

  fun setSystemAudioMuted(value: Boolean) {
    systemAudioMuted = value
    applyMute()
  }

  private fun applyMute() {
    // Each audio source type exposes a different mute API; an unrecognised type or a null stream
    // is left unchanged.
    when (val audio = stream?.audioSource) {
      is MicrophoneSource -> if (micMuted) audio.mute() else audio.unMute()
      is CleanScreenAudioSource -> {
        audio.setMicEnabled(!micMuted)
        audio.setSystemEnabled(!systemAudioMuted)
      }
      is MixAudioSource -> {
        // MixAudioSource is unmuted as a whole, and each input is silenced through its volume so
        // that the other input keeps playing.
        audio.unMute()
        audio.setMicrophoneVolume(if (micMuted) 0f else 1f)
        audio.setInternalVolume(if (systemAudioMuted) 0f else 1f)
      }
      is InternalAudioSource -> if (systemAudioMuted) audio.mute() else audio.unMute()
    }
  }

  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    // Unhooks the service callback before stopping so the stop does not call back into this
    // detached view.
    StreamService.onStopRequested = null
    StreamService.stop(context.applicationContext)
    releaseStream()
  }

  private fun emitStatus(
    status: String,
    message: String?,
  ) {
    val payload =
      buildMap<String, Any> {
        put("status", status)
        message?.let { put("message", it) }
      }
    // Events are always dispatched from the main thread.
    main.post { onStreamStatus(payload) }
  }

  override fun onConnectionStarted(url: String) {
    Log.i(TAG, "rtmp: connection started")
    // Each new connection restarts bitrate adaptation from a clean state.
    bitrateAdapter?.reset()
  }

  override fun onConnectionSuccess() {
    Log.i(TAG, "rtmp: connected")
    // Connected: restore the full retry budget.
    main.post { stream?.streamClient?.setReTries(MAX_RETRIES) }
    emitStatus("live", null)
  }

  override fun onConnectionFailed(reason: String) {
    Log.w(TAG, "rtmp: failed $reason")
    main.post {
      val s = stream
      // Nothing is retried after a stop, after a release, or once the stream is no longer
      // streaming.
      if (s == null || userStopped || !s.isStreaming) return@post
      // reTry returns false when the retry budget is spent, and the broadcast then ends with an
      // error.
      val willRetry = s.streamClient.reTry(RETRY_DELAY_MS, reason, null)
      if (willRetry) {
        emitStatus("reconnecting", reason)
      } else {
        endWithError("Connection lost: $reason")
      }
    }
  }

  override fun onDisconnect() {
    main.post {
      // A disconnect during a retry, while the stream is still marked streaming, does not report
      // idle, nor does one after a stop or an error, which has reported its own status.
      if (userStopped || stream?.isStreaming == true) return@post
      emitStatus("idle", null)
    }
  }

  override fun onAuthError() {
    main.post { if (!userStopped) endWithError("Authentication failed - check your stream key") }
  }

  override fun onAuthSuccess() {}

  override fun onNewBitrate(bitrate: Long) {
    // Adapt against the measured uplink, taking congestion into account.
    stream?.let { bitrateAdapter?.adaptBitrate(bitrate, it.streamClient.hasCongestion(20f)) }
    main.post { onStreamStats(mapOf("bitrate" to bitrate)) }
  }
}
