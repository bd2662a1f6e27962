// Stand-in for RootEncoder (served by no registry reachable here): the stream's video sources. No
// camera or virtual display is driven.
package com.pedro.encoder.input.sources.video

import android.content.Context
import android.media.projection.MediaProjection
import android.os.Handler
import android.os.Looper

abstract class VideoSource

class Camera2Source(context: Context) : VideoSource() {
  var isFrontCamera = false
    private set

  fun switchCamera() {
    isFrontCamera = !isFrontCamera
  }
}

/** Takes the screen through [projection]; [callback] hears when the system stops it. */
class ScreenSource(context: Context, projection: MediaProjection, callback: MediaProjection.Callback) : VideoSource() {
  init {
    projection.registerCallback(callback, Handler(Looper.getMainLooper()))
  }
}
