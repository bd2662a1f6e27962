package expo.modules.pushstream

/** What the stream is encoded at; bitrates in bits per second. */
data class StreamConfig(
  val width: Int = 1280,
  val height: Int = 720,
  val fps: Int = 30,
  val videoBitrate: Int = 2_500_000,
  val audioBitrate: Int = 128_000,
  val sampleRate: Int = 44100,
)
