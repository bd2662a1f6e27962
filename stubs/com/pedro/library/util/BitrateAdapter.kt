// Stand-in for RootEncoder (served by no registry reachable here): adapts the video bitrate to the
// uplink, lowering it under congestion and raising it back towards its maximum.
package com.pedro.library.util

class BitrateAdapter(private val listener: (Int) -> Unit) {
  private var max = 0
  private var current = 0

  fun setMaxBitrate(bitrate: Int) {
    max = bitrate
    current = bitrate
  }

  fun reset() {
    current = max
  }

  /** [measured] is what the uplink carried in the last second. */
  fun adaptBitrate(measured: Long, congested: Boolean) {
    current = if (congested) (measured * 8 / 10).toInt() else minOf(max, current + max / 10)
    listener(current)
  }
}
