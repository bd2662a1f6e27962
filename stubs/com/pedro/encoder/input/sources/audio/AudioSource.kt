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
    private set

  /** The recorders read, started, stopped and released with the source. */
  protected val records = mutableListOf<AudioRecord>()

  fun mute() {
    isMuted = true
  }

  fun unMute() {
    isMuted = false
  }

  /** Prepares the source for 16-bit PCM at [sampleRate]; false when it can't. */
  abstract fun init(sampleRate: Int, isStereo: Boolean): Boolean

  /** Releases what the source had and sizes its buffer, in whole frames: the channel mask, or null when refused. */
  protected fun resize(sampleRate: Int, isStereo: Boolean): Int? {
    release()
    val channel = if (isStereo) AudioFormat.CHANNEL_IN_STEREO else AudioFormat.CHANNEL_IN_MONO
    val frame = if (isStereo) 4 else 2
    val size = AudioRecord.getMinBufferSize(sampleRate, channel, AudioFormat.ENCODING_PCM_16BIT)
    if (size <= 0) return null
    bufferSize = (size + frame - 1) / frame * frame
    return channel
  }

  /** Fills [buffer] with the next frame, giving its length in bytes. */
  protected abstract fun read(buffer: ByteArray): Int

  fun start(onFrame: (ByteArray) -> Unit) {
    records.forEach { it.startRecording() }
    running = true
    thread(isDaemon = true, name = javaClass.simpleName) {
      val buffer = ByteArray(bufferSize)
      while (running) {
        val n = read(buffer)
        if (n > 0) onFrame(if (isMuted) ByteArray(n) else buffer.copyOf(n))
      }
    }
  }

  fun stop() {
    running = false
    records.forEach { it.stop() }
  }

  fun release() {
    stop()
    records.forEach { it.release() }
    records.clear()
  }
}

class MicrophoneSource : AudioSource() {
  @SuppressLint("MissingPermission")
  override fun init(sampleRate: Int, isStereo: Boolean): Boolean {
    val channel = resize(sampleRate, isStereo) ?: return false
    val record = AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channel, AudioFormat.ENCODING_PCM_16BIT, bufferSize)
    if (record.state == AudioRecord.STATE_INITIALIZED) records += record else record.release()
    return records.isNotEmpty()
  }

  override fun read(buffer: ByteArray) = records.firstOrNull()?.read(buffer, 0, buffer.size) ?: -1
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
