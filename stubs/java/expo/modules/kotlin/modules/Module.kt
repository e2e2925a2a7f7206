/*
 * Stand-in for the Expo modules core's Module and ModuleDefinition DSL (see AppContext.kt): the
 * definition records the module's name, events, functions, view and handlers for AppContext.
 */
@file:Suppress("FunctionName")

package expo.modules.kotlin.modules

import android.app.Activity
import android.content.Intent
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.functions.AsyncFunction
import expo.modules.kotlin.views.ViewDefinitionBuilder
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.typeOf

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionBuilder

  fun sendEvent(name: String, body: Map<String, Any?>) = appContext.emit(this, name, body)

  // Functions with parameters are member extensions, one level out from the builder's own
  // zero-parameter AsyncFunction, so that a lambda with no parameters is not ambiguous.
  inline fun <R, reified P0> ModuleDefinitionBuilder.AsyncFunction(name: String, crossinline body: (P0) -> R) =
    addFunction(name, listOf(typeOf<P0>())) { body(it[0] as P0) }
  /**
   * Arguments are cast as given, with no conversion, whereas Expo converts each JavaScript value
   * to the parameter's type.
   */
  inline fun <R, reified P0, reified P1> ModuleDefinitionBuilder.AsyncFunction(name: String, crossinline body: (P0, P1) -> R) =
    addFunction(name, listOf(typeOf<P0>(), typeOf<P1>())) { body(it[0] as P0, it[1] as P1) }
  inline fun <R, reified P0, reified P1, reified P2> ModuleDefinitionBuilder.AsyncFunction(name: String, crossinline body: (P0, P1, P2) -> R) =
    addFunction(name, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>())) { body(it[0] as P0, it[1] as P1, it[2] as P2) }
  /**
   * Functions here take zero to three or five parameters, whereas the Expo DSL also has a
   * four-parameter form and more.
   */
  inline fun <R, reified P0, reified P1, reified P2, reified P3, reified P4> ModuleDefinitionBuilder.AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2, P3, P4) -> R,
  ) = addFunction(name, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>(), typeOf<P4>())) {
    body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3, it[4] as P4)
  }
}

data class OnActivityResultPayload(val requestCode: Int, val resultCode: Int, val data: Intent?)

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) = ModuleDefinitionBuilder().apply(block)

class ModuleDefinitionBuilder {
  lateinit var definedName: String
  val definedEvents = mutableListOf<String>()
  val definedFunctions = LinkedHashMap<String, AsyncFunction>()
  var definedView: ViewDefinitionBuilder<*>? = null
  val activityResultHandlers = mutableListOf<(Activity, OnActivityResultPayload) -> Unit>()
  val backgroundHandlers = mutableListOf<() -> Unit>()
  val foregroundHandlers = mutableListOf<() -> Unit>()
  val destroyHandlers = mutableListOf<() -> Unit>()

  fun Name(name: String) { definedName = name }
  fun Events(vararg names: String) { definedEvents += names }

  fun addFunction(name: String, types: List<KType>, body: (List<Any?>) -> Any?) =
    AsyncFunction(types, body).also { definedFunctions[name] = it }

  fun <R> AsyncFunction(name: String, body: () -> R) = addFunction(name, emptyList()) { body() }

  fun <T : android.view.View> View(viewClass: KClass<T>, body: ViewDefinitionBuilder<T>.() -> Unit) {
    definedView = ViewDefinitionBuilder(viewClass).apply(body)
  }

  fun OnActivityResult(body: (Activity, OnActivityResultPayload) -> Unit) { activityResultHandlers += body }
  fun OnActivityEntersBackground(body: () -> Unit) { backgroundHandlers += body }
  fun OnActivityEntersForeground(body: () -> Unit) { foregroundHandlers += body }
  fun OnDestroy(body: () -> Unit) { destroyHandlers += body }
}
