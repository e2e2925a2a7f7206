/*
 * Stand-in for the Expo modules core's view events (see AppContext.kt): the delegated property,
 * called with a payload, sends the event named as the property through the view's AppContext.
 */
package expo.modules.kotlin.viewevent

import expo.modules.kotlin.views.ExpoView
import kotlin.reflect.KProperty

class EventDispatcher<T> {
  operator fun getValue(view: ExpoView, property: KProperty<*>): (T) -> Unit =
    { view.appContext.emit(view, property.name, it) }
}
