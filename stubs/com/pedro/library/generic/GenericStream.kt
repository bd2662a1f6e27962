// Stand-in for RootEncoder's stream (served by no registry reachable here). No camera, renderer or
// hardware encoder is driven and no RTMP is spoken: the stream opens a real TCP connection to the
// URL's host and port (1935 when none is given) and, while live, writes each second the bytes its
// encoders would give at the current bitrates, reporting through the ConnectChecker.
package com.pedro.library.generic

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.SurfaceView
import com.pedro.common.ConnectChecker
import com.pedro.encoder.TimestampMode
import com.pedro.encoder.input.gl.render.filters.`object`.ImageObjectFilterRender
import com.pedro.encoder.input.sources.audio.AudioSource
import com.pedro.encoder.input.sources.audio.MicrophoneSource
import com.pedro.encoder.input.sources.video.Camera2Source
import com.pedro.encoder.input.sources.video.VideoSource
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import kotlin.concurrent.thread

class GenericStream(context: Context, private val checker: ConnectChecker) {
  val glInterface = GlInterface()
  val streamClient = StreamClient(this)
  var videoSource: VideoSource = Camera2Source(context)
    private set
  var audioSource: AudioSource = MicrophoneSource()
    private set
  var isOnPreview = false
    private set
  var isStreaming = false
    private set

  @Volatile private var videoBitrate = 0
  private var audioBitrate = 0
  private var sampleRate = 0
  private var isStereo = true
  private var url = ""
  private val handler = Handler(Looper.getMainLooper())
  @Volatile private var attempt = 0
  @Volatile private var socket: Socket? = null

  fun setTimestampMode(video: TimestampMode, audio: TimestampMode) = Unit

  /** The encoder takes even sizes up to 3840 on a side. */
  fun prepareVideo(width: Int, height: Int, bitrate: Int, fps: Int): Boolean {
    require(width in 2..3840 && height in 2..3840 && width % 2 == 0 && height % 2 == 0 && fps > 0) {
      "Unsupported video ${width}x$height at $fps fps"
    }
    videoBitrate = bitrate
    return true
  }

  fun prepareAudio(sampleRate: Int, isStereo: Boolean, bitrate: Int): Boolean {
    this.sampleRate = sampleRate
    this.isStereo = isStereo
    audioBitrate = bitrate
    return audioSource.init(sampleRate, isStereo)
  }

  fun startPreview(view: SurfaceView) {
    isOnPreview = true
  }

  fun stopPreview() {
    isOnPreview = false
  }

  fun changeVideoSource(source: VideoSource) {
    videoSource = source
  }

  fun changeAudioSource(source: AudioSource) {
    require(source.init(sampleRate, isStereo)) { "Audio source could not start" }
    audioSource.release()
    audioSource = source
    if (isStreaming) source.start {}
  }

  fun setVideoBitrateOnFly(bitrate: Int) {
    videoBitrate = bitrate
  }

  fun startStream(url: String) {
    val uri = URI(url)
    requireNotNull(uri.host) { "No host in $url" }
    this.url = url
    isStreaming = true
    audioSource.start {}
    connect(uri)
  }

  internal fun reconnect(backupUrl: String?) {
    close()
    checker.onDisconnect()
    connect(URI(backupUrl ?: url))
  }

  private fun connect(uri: URI) {
    val current = ++attempt
    checker.onConnectionStarted(uri.toString())
    thread(isDaemon = true, name = "GenericStream") {
      try {
        Socket().use { s ->
          socket = s
          s.connect(InetSocketAddress(uri.host, if (uri.port < 0) 1935 else uri.port), 5000)
          if (current == attempt) checker.onConnectionSuccess()
          while (current == attempt) {
            Thread.sleep(1000)
            val bytes = ByteArray((videoBitrate + audioBitrate) / 8)
            val start = System.nanoTime()
            s.getOutputStream().write(bytes)
            streamClient.lastWriteMs = (System.nanoTime() - start) / 1_000_000
            if (current == attempt) checker.onNewBitrate(bytes.size * 8L)
          }
        }
      } catch (e: Exception) {
        if (current == attempt) checker.onConnectionFailed(e.message ?: e.javaClass.simpleName)
      }
    }
  }

  private fun close() {
    attempt++
    handler.removeCallbacksAndMessages(null)
    socket?.close()
    socket = null
  }

  fun stopStream() {
    isStreaming = false
    close()
    audioSource.stop()
    checker.onDisconnect()
  }

  fun release() {
    if (isStreaming) stopStream()
    isOnPreview = false
    audioSource.release()
  }

  /** No renderer here: orientation and preview size change nothing. */
  class GlInterface {
    var attachedFilter: ImageObjectFilterRender? = null
      private set

    fun setAutoHandleOrientation(enabled: Boolean) = Unit

    fun setPreviewResolution(width: Int, height: Int) = Unit

    fun setFilter(filter: ImageObjectFilterRender) {
      attachedFilter = filter
    }
  }

  class StreamClient internal constructor(private val stream: GenericStream) {
    private var retries = 0
    @Volatile internal var lastWriteMs = 0L

    fun setReTries(count: Int) {
      retries = count
    }

    /** Schedules a reconnect after [delay] ms while retries remain. */
    fun reTry(delay: Long, reason: String, backupUrl: String?): Boolean {
      if (retries <= 0) return false
      retries--
      stream.handler.postDelayed({ stream.reconnect(backupUrl) }, delay)
      return true
    }

    /** Whether the last second's write took longer than [percent] of the second. */
    fun hasCongestion(percent: Float) = lastWriteMs > 10 * percent
  }
}
