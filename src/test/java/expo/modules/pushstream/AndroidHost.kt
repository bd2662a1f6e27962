package expo.modules.pushstream

import android.app.Activity
import android.content.Intent
import android.graphics.SurfaceTexture
import android.media.AudioManager
import android.media.AudioRecord
import android.media.IAudioService
import android.media.projection.IMediaProjection
import android.media.projection.IMediaProjectionCallback
import android.media.projection.MediaProjectionManager
import android.os.Binder
import android.os.Bundle
import android.os.Looper
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import com.pedro.library.generic.GenericStream
import expo.modules.kotlin.AppContext
import java.lang.reflect.Proxy
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSurfaceView
import org.robolectric.util.ReflectionHelpers

/**
 * The app's and Android's part where Robolectric lacks it, for the tests and the example: an
 * activity hosting the module through the Expo host stand-in, the consent's projection token, the
 * audio policy that playback capture registers, the view's surface, starting the services asked for.
 */
class AndroidHost {
  val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  val expo = AppContext().apply { currentActivity = activity }
  val events = CopyOnWriteArrayList<Pair<String, Map<String, Any?>>>()
  val services = mutableListOf<ServiceController<StreamService>>()
  var projectionCallback: IMediaProjectionCallback? = null
  var stoppedProjections = 0

  init {
    expo.onEvent = { name, payload -> events += name to payload }
    val audio = ReflectionHelpers.callStaticMethod<IAudioService>(AudioManager::class.java, "getService")
    val policyAllowed =
      proxy(IAudioService::class.java) { method, args ->
        if (method.name == "registerAudioPolicy") "capture" else method.invoke(audio, *(args ?: arrayOf()))
      }
    ReflectionHelpers.setStaticField(AudioManager::class.java, "sService", policyAllowed)
    ScreenCapture.consumeGrant()
    ScreenCapture.pendingPromise = null
  }

  fun statuses() = events.filter { it.first == "onStreamStatus" }.map { it.second["status"] }

  fun createView() = (expo.createView(activity) as PushStreamView).also { activity.setContentView(it) }

  fun stream(view: PushStreamView) =
    PushStreamView::class.java.getDeclaredField("stream").run { isAccessible = true; get(view) as GenericStream? }

  fun createSurface(view: PushStreamView) {
    val holder = (shadowOf(view.getChildAt(0) as SurfaceView) as LiveSurfaceView).holder
    holder.callbacks.forEach { it.surfaceCreated(holder) }
  }

  /** Asks for screen capture and answers as the system's consent dialog would. */
  fun requestScreenCapture(granted: Boolean) =
    expo.call("requestScreenCapture").also {
      val code = shadowOf(activity).nextStartedActivityForResult.requestCode
      expo.onActivityResult(activity, code, if (granted) Activity.RESULT_OK else Activity.RESULT_CANCELED, if (granted) consent() else null)
    }

  private fun consent(): Intent {
    lateinit var token: Binder
    val projection =
      proxy(IMediaProjection::class.java) { method, args ->
        when (method.name) {
          "start" -> projectionCallback = args!![0] as IMediaProjectionCallback
          "stop" -> projectionCallback?.onStop().also { stoppedProjections++ }
          "asBinder" -> return@proxy token
        }
        if (method.returnType == Boolean::class.javaPrimitiveType) true else null
      }
    token = object : Binder() {
      override fun queryLocalInterface(descriptor: String) = projection
    }
    return Intent().putExtras(Bundle().apply { putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token) })
  }

  @Suppress("UNCHECKED_CAST")
  private fun <T> proxy(type: Class<T>, answer: (java.lang.reflect.Method, Array<Any?>?) -> Any?) =
    Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args -> answer(method, args) } as T

  /** Runs the main looper [ms] ahead and starts each service asked for. */
  fun idle(ms: Long = 0) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    while (true) {
      val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService ?: break
      services += Robolectric.buildService(StreamService::class.java, intent).create().startCommand(0, services.size + 1)
      shadowOf(Looper.getMainLooper()).idle()
    }
  }

  /** Idles in real time until [done], as background threads report. */
  fun until(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
      check(System.currentTimeMillis() < end) { "timed out: $events" }
      Thread.sleep(10)
      idle()
    }
  }
}

/** A SurfaceView whose holder has a surface, as once Android has created it. */
@Implements(SurfaceView::class)
class LiveSurfaceView : ShadowSurfaceView() {
  val holder =
    object : FakeSurfaceHolder() {
      val created = Surface(SurfaceTexture(0))

      override fun getSurface() = created
    }

  @Implementation
  override fun getHolder(): SurfaceHolder = holder
}

/** A device's recorder: a minimum buffer of whole frames, reads that take a frame's time, samples of 257. */
@Implements(AudioRecord::class)
class DeviceAudioRecord {
  @Implementation
  fun native_start(event: Int, session: Int) = 0

  @Implementation
  fun native_read_in_byte_array(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
    Thread.sleep(20)
    data.fill(1, offset, offset + size)
    return size
  }

  companion object {
    @JvmStatic
    @Implementation
    fun native_get_min_buff_size(sampleRate: Int, channels: Int, format: Int) = sampleRate / 25 * 4
  }
}
