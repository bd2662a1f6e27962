// Stand-in for expo-modules-core's function queues and async function (see AppContext.kt).
package expo.modules.kotlin.functions

enum class Queues { MAIN }

class AsyncFunctionComponent(val params: List<Class<*>>, val body: (List<Any?>) -> Any?) {
  var queue: Queues? = null
    private set

  fun runOnQueue(queue: Queues) = apply { this.queue = queue }
}
