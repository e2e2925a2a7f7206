/*
 * Stand-in for the Expo modules core's CSS props decorator (see AppContext.kt). The style props it
 * adds (borders, radius, shadows) are drawn by React Native's view manager, which is not here, so
 * it takes the call and adds none.
 */
@file:Suppress("FunctionName", "UnusedReceiverParameter")

package expo.modules.kotlin.views.decorators

import expo.modules.kotlin.views.ViewDefinitionBuilder

fun ViewDefinitionBuilder<*>.UseCSSProps() = Unit
