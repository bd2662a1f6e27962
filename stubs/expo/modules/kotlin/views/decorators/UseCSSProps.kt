// Stand-in for expo-modules-core's UseCSSProps decorator (see AppContext.kt). The CSS style props
// it adds are applied by React Native's renderer, which this host doesn't have, so it adds none.
package expo.modules.kotlin.views.decorators

import expo.modules.kotlin.views.ViewDefinitionBuilder

@Suppress("FunctionName", "UnusedReceiverParameter")
fun ViewDefinitionBuilder<*>.UseCSSProps() = Unit
