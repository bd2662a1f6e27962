// Stand-in for expo-modules-core's ExpoView and view definition (see AppContext.kt).
package expo.modules.kotlin.views

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.ObjectDefinitionBuilder
import kotlin.reflect.KClass

open class ExpoView(context: Context, val appContext: AppContext) : LinearLayout(context)

@Suppress("FunctionName", "UNCHECKED_CAST")
class ViewDefinitionBuilder<T : View>(private val viewClass: KClass<T>) : ObjectDefinitionBuilder() {
  val props = mutableMapOf<String, (View, Any?) -> Unit>()
  var events = listOf<String>()
    private set

  fun Events(vararg names: String) {
    events = names.toList()
  }

  /**
   * The value is cast unchecked with no conversion, unlike expo-modules-core, which converts it to
   * the prop's type.
   */
  fun <P> Prop(name: String, body: (T, P) -> Unit) {
    props[name] = { view, value -> body(view as T, value as P) }
  }

  fun create(context: Context, appContext: AppContext): T =
    viewClass.java.getConstructor(Context::class.java, AppContext::class.java).newInstance(context, appContext)
}
