// Stand-in for the Expo modules host (expo-modules-core), which npm serves only as source that
// needs a whole React Native build. It does the host's part: it loads the modules named in
// expo-module.config.json, calls their functions by name, creates their view, sets props, calls
// view functions, carries view events out and activity results in.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.View
import expo.modules.kotlin.functions.AsyncFunctionComponent
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.OnActivityResultPayload
import java.io.File
import org.json.JSONObject

class AppContext(config: File = File("expo-module.config.json")) {
  var currentActivity: Activity? = null

  /** Receives each view event, by name, with its payload. */
  var onEvent: ((String, Map<String, Any?>) -> Unit)? = null

  private val modules =
    JSONObject(config.readText()).getJSONObject("android").getJSONArray("modules").let { names ->
      (0 until names.length()).map {
        val module = Class.forName(names.getString(it)).getDeclaredConstructor().newInstance() as Module
        module.appContext = this
        module.definition()
      }
    }
  private val viewDefinition get() = modules.firstNotNullOf { it.view }

  fun call(name: String, vararg args: Any?) = run(modules.firstNotNullOf { it.functions[name] }, null, args)

  fun createView(context: Context): View = viewDefinition.create(context, this)

  fun setProp(view: View, name: String, value: Any?) = viewDefinition.props.getValue(name)(view, value)

  fun callView(view: View, name: String, vararg args: Any?) = run(viewDefinition.functions.getValue(name), view, args)

  fun emit(name: String, payload: Map<String, Any?>) {
    if (name in viewDefinition.events) onEvent?.invoke(name, payload)
  }

  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) =
    modules.forEach { m -> m.activityResultHandlers.forEach { it(activity, OnActivityResultPayload(requestCode, resultCode, data)) } }

  private fun run(function: AsyncFunctionComponent, view: View?, args: Array<out Any?>): Promise {
    val promise = Promise()
    val work = Runnable {
      val rest = args.iterator()
      val params = function.params.map { if (it == Promise::class.java) promise else if (it.isInstance(view)) view else rest.next() }
      val result = function.body(params)
      if (Promise::class.java !in function.params) promise.resolve(result)
    }
    if (function.queue == Queues.MAIN && Looper.myLooper() != Looper.getMainLooper()) Handler(Looper.getMainLooper()).post(work) else work.run()
    return promise
  }
}

/** A function's answer: the value it resolved, null until it has. */
class Promise {
  @Volatile var value: Any? = null
    private set

  fun resolve(value: Any?) {
    this.value = value
  }
}
