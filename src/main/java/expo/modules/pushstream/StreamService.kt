/*
 * Foreground service that keeps a broadcast running and turns a screen-capture grant into a
 * MediaProjection. The companion starts it with or without the grant's extras. onStartCommand
 * either passes the notification's Stop action on to onStopRequested, or goes foreground and, when
 * a grant is attached, requests the projection and hands it, or null, to
 * ScreenCapture.deliverProjection. The projection is requested only after startForeground has run
 * with the media-projection type.
 */
package expo.modules.pushstream

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.util.Log

private const val CHANNEL = "push_stream"
/**
 * Marks the Stop intent so onStartCommand can tell it apart from a start request.
 */
private const val ACTION_STOP = "expo.modules.pushstream.STOP"

// Foreground service that keeps a broadcast alive, and gets the MediaProjection for a screen grant.
class StreamService : Service() {
  companion object {
    /** Called when the notification's Stop action reaches the service. */
    var onStopRequested: (() -> Unit)? = null

    /**
     * Without extras the service shows the camera notification and uses the camera foreground
     * types.
     */
    fun startCamera(context: Context) = start(context, Intent(context, StreamService::class.java))

    /**
     * onStartCommand reads these extras back under the same keys.
     */
    fun startScreen(context: Context, resultCode: Int, data: Intent) =
      start(context, Intent(context, StreamService::class.java).putExtra("resultCode", resultCode).putExtra("data", data))

    fun stop(context: Context) {
      context.stopService(Intent(context, StreamService::class.java))
    }

    private fun start(context: Context, intent: Intent) {
      // From Android O on, a service started this way must call startForeground soon after, and
      // goForeground does so on every start.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent) else context.startService(intent)
    }
  }

  override fun onBind(intent: Intent?) = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // A Stop request returns before goForeground, so it posts no notification and requests no
    // projection.
    if (intent?.action == ACTION_STOP) {
      onStopRequested?.invoke()
      return START_NOT_STICKY
    }
    @Suppress("DEPRECATION")
    val data = intent?.getParcelableExtra<Intent>("data")
    // Whether a grant Intent is attached decides between the screen and camera notification and
    // types.
    goForeground(data != null)
    if (data != null) {
      // A missing code falls back to RESULT_CANCELED.
      val code = intent.getIntExtra("resultCode", Activity.RESULT_CANCELED)
      val projection =
        try {
          (getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager).getMediaProjection(code, data)
        } catch (e: Exception) {
          Log.e("PushStream", "getMediaProjection failed", e)
          null
        }
      // deliverProjection clears its callback, so only the first delivery after each
      // setOnProjection reaches anyone.
      ScreenCapture.deliverProjection(projection)
    }
    // The service is not recreated after the system kills it.
    return START_NOT_STICKY
  }

  private fun goForeground(screen: Boolean) {
    // The PendingIntent targets this same service with ACTION_STOP. An explicit mutability flag is
    // required from Android S on.
    val stop =
      PendingIntent.getService(this, 0, Intent(this, StreamService::class.java).setAction(ACTION_STOP), PendingIntent.FLAG_IMMUTABLE)
    @Suppress("DEPRECATION")
    val builder =
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // Creating a channel that already exists with the same ID leaves it in place, so repeating
        // this on each start does no harm.
        getSystemService(NotificationManager::class.java)!!
          .createNotificationChannel(NotificationChannel(CHANNEL, "Broadcast", NotificationManager.IMPORTANCE_LOW))
        Notification.Builder(this, CHANNEL)
      } else {
        Notification.Builder(this)
      }
    @Suppress("DEPRECATION")
    val notification =
      builder.setSmallIcon(android.R.drawable.presence_video_online)
        .setContentTitle(if (screen) "Sharing your screen" else "Broadcasting")
        .setOngoing(true)
        .addAction(android.R.drawable.ic_media_pause, "Stop", stop)
        .build()
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      val type =
        if (screen) {
          ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        } else {
          ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        }
      // The same ID 1 is used on every start, so a restart replaces the notification rather than
      // adding one.
      startForeground(1, notification, type)
    } else {
      startForeground(1, notification)
    }
  }
}
