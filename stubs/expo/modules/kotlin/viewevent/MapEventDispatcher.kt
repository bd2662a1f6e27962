// Stand-in for expo-modules-core's view event dispatcher (see AppContext.kt): an event, named after
// its property, goes to the host's listener only when the view declared it in Events.
package expo.modules.kotlin.viewevent

import expo.modules.kotlin.views.ExpoView
import kotlin.reflect.KProperty

class MapEventDispatcher {
  operator fun getValue(view: ExpoView, property: KProperty<*>): (Map<String, Any?>) -> Unit =
    { view.appContext.emit(property.name, it) }
}
