// Stand-in for RootEncoder (served by no registry reachable here): the stream's audio sources. A
// source is set up for a sample rate, then reads PCM frames on its own thread and hands them on,
// as silence while muted.
package com.pedro.encoder.input.sources.audio

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import kotlin.concurrent.thread

abstract class AudioSource {
  @Volatile var isMuted = false
    private set
  @Volatile private var running = false
  protected var bufferSize = 0

  fun mute() {
    isMuted = true
  }

  fun unMute() {
    isMuted = false
  }

  /** Prepares the source for 16-bit PCM at [sampleRate]; false when it can't. */
  abstract fun init(sampleRate: Int, isStereo: Boolean): Boolean

  /** The recorder's minimum buffer for 16-bit PCM, rounded up to whole frames; 0 or less when refused. */
  protected fun minBufferSize(sampleRate: Int, channel: Int): Int {
    val frame = if (channel == AudioFormat.CHANNEL_IN_STEREO) 4 else 2
    val size = AudioRecord.getMinBufferSize(sampleRate, channel, AudioFormat.ENCODING_PCM_16BIT)
    return if (size <= 0) size else (size + frame - 1) / frame * frame
  }

  /** Fills [buffer] with the next frame, giving its length in bytes. */
  protected abstract fun read(buffer: ByteArray): Int

  open fun start(onFrame: (ByteArray) -> Unit) {
    running = true
    thread(isDaemon = true, name = javaClass.simpleName) {
      val buffer = ByteArray(bufferSize)
      while (running) {
        val n = read(buffer)
        if (n > 0) onFrame(if (isMuted) ByteArray(n) else buffer.copyOf(n))
      }
    }
  }

  open fun stop() {
    running = false
  }

  open fun release() = stop()
}

class MicrophoneSource : AudioSource() {
  private var record: AudioRecord? = null

  @SuppressLint("MissingPermission")
  override fun init(sampleRate: Int, isStereo: Boolean): Boolean {
    val channel = if (isStereo) AudioFormat.CHANNEL_IN_STEREO else AudioFormat.CHANNEL_IN_MONO
    bufferSize = minBufferSize(sampleRate, channel)
    if (bufferSize <= 0) return false
    record?.release()
    record = AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channel, AudioFormat.ENCODING_PCM_16BIT, bufferSize)
    return record?.state == AudioRecord.STATE_INITIALIZED
  }

  override fun read(buffer: ByteArray) = record?.read(buffer, 0, buffer.size) ?: -1

  override fun start(onFrame: (ByteArray) -> Unit) {
    record?.startRecording()
    super.start(onFrame)
  }

  override fun stop() {
    super.stop()
    record?.stop()
  }

  override fun release() {
    stop()
    record?.release()
    record = null
  }
}

/** The system's playback audio; the stream never makes one here. */
abstract class InternalAudioSource : AudioSource()

/** The microphone and playback audio mixed; the stream never makes one here. */
abstract class MixAudioSource : AudioSource() {
  protected var micVolume = 1f
  protected var playbackVolume = 1f

  fun setMicrophoneVolume(volume: Float) {
    micVolume = volume
  }

  fun setInternalVolume(volume: Float) {
    playbackVolume = volume
  }
}
