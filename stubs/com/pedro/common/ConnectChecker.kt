// Stand-in for RootEncoder (served by no registry reachable here): the stream's connection callbacks.
package com.pedro.common

interface ConnectChecker {
  fun onConnectionStarted(url: String)

  fun onConnectionSuccess()

  fun onConnectionFailed(reason: String)

  fun onNewBitrate(bitrate: Long)

  fun onDisconnect()

  fun onAuthError()

  fun onAuthSuccess()
}
