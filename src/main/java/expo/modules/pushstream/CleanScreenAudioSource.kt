/*
 * Mixes the system's playback audio, captured through a MediaProjection, with the microphone into
 * one 16-bit PCM stream that the broadcast can use as its audio source. init builds two
 * AudioRecords in the shared records list, playback first and microphone second. After start, the
 * base class's thread calls read for each frame, which reads both recorders and sums their
 * samples. The two flags are volatile so that setters called on another thread reach that reading
 * loop.
 */
package expo.modules.pushstream

import android.annotation.SuppressLint
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioPlaybackCaptureConfiguration
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.projection.MediaProjection
import android.util.Log
import com.pedro.encoder.input.sources.audio.AudioSource

private const val TAG = "CleanScreenAudio"

/**
 * The system's playback audio, captured through [projection], mixed with the microphone. Either
 * input can be silenced on its own. Playback capture needs Android Q (API 29).
 */
class CleanScreenAudioSource(private val projection: MediaProjection) : AudioSource() {
  @Volatile private var micEnabled = true
  @Volatile private var systemEnabled = true
  /**
   * Starts empty and is sized in init to match the frame buffer that read receives.
   */
  private var micBuffer = ByteArray(0)

  fun setMicEnabled(enabled: Boolean) {
    micEnabled = enabled
  }

  fun setSystemEnabled(enabled: Boolean) {
    systemEnabled = enabled
  }

  /** Sets up two recorders: playback capture, then the microphone. */
  @SuppressLint("MissingPermission")
  override fun init(sampleRate: Int, isStereo: Boolean): Boolean {
    // resize releases any earlier recorders and rounds bufferSize up to whole frames; a refused
    // size makes init fail before anything is built.
    val channel = resize(sampleRate, isStereo) ?: return false
    micBuffer = ByteArray(bufferSize)
    // Both recorders share one format, so their bytes line up sample for sample when mixed.
    val format =
      AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(sampleRate).setChannelMask(channel).build()
    return try {
      val capture =
        AudioPlaybackCaptureConfiguration.Builder(projection)
          .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
          .addMatchingUsage(AudioAttributes.USAGE_GAME)
          .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
          .build()
      // Order matters: read takes index 0 as playback and index 1 as microphone.
      records += AudioRecord.Builder().setAudioFormat(format).setBufferSizeInBytes(bufferSize).setAudioPlaybackCaptureConfig(capture).build()
      records += AudioRecord.Builder().setAudioSource(MediaRecorder.AudioSource.MIC).setAudioFormat(format).setBufferSizeInBytes(bufferSize).build()
      Log.i(TAG, "ready at ${sampleRate}Hz")
      true
    } catch (e: Exception) {
      Log.e(TAG, "could not capture playback audio", e)
      // Clears a playback recorder that was already added when building the microphone's recorder
      // throws.
      release()
      false
    }
  }

  /** Mixes the two 16-bit little-endian streams sample by sample, clipped to the 16-bit range. */
  override fun read(buffer: ByteArray): Int {
    val n = records.getOrNull(0)?.read(buffer, 0, buffer.size) ?: return -1
    // The read is capped at the smaller buffer, so micBuffer is never overrun.
    val m = records.getOrNull(1)?.read(micBuffer, 0, minOf(micBuffer.size, buffer.size)) ?: return -1
    // Bytes past the shorter read count as silence for that input. For example, n=1764 and m=1000
    // leaves bytes 1000 onward carrying playback only.
    val length = maxOf(n, m)
    // length - 1 keeps i + 1 in range when a read returns an odd count.
    for (i in 0 until length - 1 step 2) {
      val a = if (systemEnabled && i < n) sample(buffer, i) else 0
      val b = if (micEnabled && i < m) sample(micBuffer, i) else 0
      // For example, 30000 + 10000 = 40000, which is clipped to 32767.
      val mixed = (a + b).coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
      // The low byte comes first; each pair is read before it is overwritten in place.
      buffer[i] = mixed.toByte()
      buffer[i + 1] = (mixed shr 8).toByte()
    }
    return length
  }

  /**
   * The high byte is sign-extended, so the bytes 0x00, 0xFF give -256.
   */
  private fun sample(bytes: ByteArray, i: Int) = (bytes[i].toInt() and 0xff) or (bytes[i + 1].toInt() shl 8)
}
