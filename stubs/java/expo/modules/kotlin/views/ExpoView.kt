/*
 * Stand-in for the Expo modules core's views (see AppContext.kt): ExpoView is a LinearLayout that
 * knows its AppContext; a View definition creates the view and applies its props and destroy handler.
 */
@file:Suppress("FunctionName")

package expo.modules.kotlin.views

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import expo.modules.kotlin.AppContext
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.typeOf

open class ExpoView(context: Context, val appContext: AppContext) : LinearLayout(context) {
  open val shouldUseAndroidLayout = false
}

class ViewDefinitionBuilder<T : View>(private val viewClass: KClass<T>) {
  val events = mutableListOf<String>()
  val props = LinkedHashMap<String, Pair<KType, (T, Any?) -> Unit>>()
  private var onDestroy: ((T) -> Unit)? = null

  fun Events(vararg names: String) { events += names }
  inline fun <reified V> Prop(name: String, noinline body: (T, V) -> Unit) {
    props[name] = typeOf<V>() to { view, value -> body(view, value as V) }
  }
  fun OnViewDestroys(body: (T) -> Unit) { onDestroy = body }

  fun create(context: Context, appContext: AppContext): T =
    viewClass.java.getConstructor(Context::class.java, AppContext::class.java).newInstance(context, appContext)
  fun setProp(view: View, name: String, value: Any?) = requireNotNull(props[name]) { "No prop $name." }.second(viewClass.java.cast(view), value)
  fun destroy(view: View) { onDestroy?.invoke(viewClass.java.cast(view)) }
}
