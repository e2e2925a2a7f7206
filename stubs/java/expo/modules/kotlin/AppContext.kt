/*
 * Stand-in for the Expo modules core (the host's API): its Android build needs React Native's native
 * runtime, which does not run on the JVM. AppContext does the host's part for the modules: it
 * registers them, calls their functions by name, and delivers their events, the activity's results
 * and the activity's lifecycle (resumed: foreground, paused: background).
 */
package expo.modules.kotlin

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionBuilder
import expo.modules.kotlin.modules.OnActivityResultPayload

interface Promise {
  fun resolve(value: Any?)
  fun reject(code: String, message: String?, cause: Throwable?)
}

class AppContext(
  val reactContext: Context?,
  private val onEvent: (source: Any, name: String, body: Any?) -> Unit,
) {
  var currentActivity: Activity? = null
    private set
  val throwingActivity: Activity get() = checkNotNull(currentActivity) { "The current activity is no longer available." }
  val modules = LinkedHashMap<String, ModuleDefinitionBuilder>()

  fun register(module: Module) {
    module.appContext = this
    module.definition().let { modules[it.definedName] = it }
  }

  fun call(module: String, function: String, args: List<Any?>, promise: Promise) =
    requireNotNull(modules[module]?.definedFunctions?.get(function)) { "$module.$function is not a function." }.call(args, promise)

  fun emit(source: Any, name: String, body: Any?) = onEvent(source, name, body)

  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) =
    modules.values.forEach { module -> module.activityResultHandlers.forEach { it(activity, OnActivityResultPayload(requestCode, resultCode, data)) } }

  fun destroy() = modules.values.forEach { module -> module.destroyHandlers.forEach { it() } }

  fun attach(activity: Activity) {
    currentActivity = activity
    activity.application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
      override fun onActivityResumed(a: Activity) { if (a === activity) modules.values.forEach { m -> m.foregroundHandlers.forEach { it() } } }
      override fun onActivityPaused(a: Activity) { if (a === activity) modules.values.forEach { m -> m.backgroundHandlers.forEach { it() } } }
      override fun onActivityDestroyed(a: Activity) { if (a === currentActivity) currentActivity = null }
      override fun onActivityCreated(a: Activity, state: Bundle?) = Unit
      override fun onActivityStarted(a: Activity) = Unit
      override fun onActivityStopped(a: Activity) = Unit
      override fun onActivitySaveInstanceState(a: Activity, state: Bundle) = Unit
    })
  }
}
