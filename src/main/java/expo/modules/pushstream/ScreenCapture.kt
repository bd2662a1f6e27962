package expo.modules.pushstream

import android.app.Activity
import android.content.Intent
import android.media.projection.MediaProjection
import expo.modules.kotlin.Promise

// Carries the screen-capture consent from the module to the view, and the projection from the
// service back to the view.
object ScreenCapture {
  var pendingPromise: Promise? = null

  private var grant: Pair<Int, Intent?>? = null
  private var onProjection: ((MediaProjection?) -> Unit)? = null

  fun setGrant(resultCode: Int, data: Intent?) {
    grant = resultCode to data
  }

  /** A granted result, handed out once. */
  fun consumeGrant(): Pair<Int, Intent>? {
    val (code, data) = grant ?: return null
    grant = null
    return if (code == Activity.RESULT_OK && data != null) code to data else null
  }

  fun setOnProjection(callback: (MediaProjection?) -> Unit) {
    onProjection = callback
  }

  /** Hands the service's projection, or null when it couldn't get one, to the one waiting. */
  fun deliverProjection(projection: MediaProjection?) {
    val callback = onProjection
    onProjection = null
    callback?.invoke(projection)
  }
}
