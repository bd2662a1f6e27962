// Stand-in for expo-modules-core's Module and its definition DSL (see AppContext.kt).
package expo.modules.kotlin.modules

import android.app.Activity
import android.content.Intent
import android.view.View
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.functions.AsyncFunctionComponent
import expo.modules.kotlin.views.ViewDefinitionBuilder
import kotlin.reflect.KClass

abstract class Module {
  lateinit var appContext: AppContext

  /**
   * Returns the builder itself, whereas expo-modules-core's definition() returns the built
   * ModuleDefinitionData.
   */
  abstract fun definition(): ModuleDefinitionBuilder
}

data class OnActivityResultPayload(val requestCode: Int, val resultCode: Int, val data: Intent?)

@Suppress("FunctionName")
fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) = ModuleDefinitionBuilder().apply(block)

@Suppress("FunctionName", "UNCHECKED_CAST")
open class ObjectDefinitionBuilder {
  val functions = mutableMapOf<String, AsyncFunctionComponent>()

  /**
   * Only records argument classes, with no argument conversion or count check, unlike
   * expo-modules-core, which converts each JavaScript argument and rejects a wrong count.
   */
  fun function(name: String, params: List<Class<*>>, body: (List<Any?>) -> Any?) =
    AsyncFunctionComponent(params, body).also { functions[name] = it }

  fun <R> AsyncFunction(name: String, body: () -> R) = function(name, emptyList()) { body() }

  // Declared as extensions so that a lambda without parameters takes the member above.
  inline fun <reified P0, R> ObjectDefinitionBuilder.AsyncFunction(name: String, crossinline body: (P0) -> R) =
    function(name, listOf(P0::class.java)) { body(it[0] as P0) }

  inline fun <reified P0, reified P1, R> ObjectDefinitionBuilder.AsyncFunction(name: String, crossinline body: (P0, P1) -> R) =
    function(name, listOf(P0::class.java, P1::class.java)) { body(it[0] as P0, it[1] as P1) }
}

@Suppress("FunctionName")
class ModuleDefinitionBuilder : ObjectDefinitionBuilder() {
  var name = ""
    private set
  val activityResultHandlers = mutableListOf<(Activity, OnActivityResultPayload) -> Unit>()
  var view: ViewDefinitionBuilder<*>? = null
    private set

  fun Name(name: String) {
    this.name = name
  }

  fun OnActivityResult(body: (Activity, OnActivityResultPayload) -> Unit) {
    activityResultHandlers += body
  }

  fun <T : View> View(viewClass: KClass<T>, body: ViewDefinitionBuilder<T>.() -> Unit) {
    view = ViewDefinitionBuilder(viewClass).apply(body)
  }
}
