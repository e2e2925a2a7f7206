/*
 * Stand-in for the Expo modules core's function queues (see AppContext.kt): a function runs on a
 * background thread, or with runOnQueue(Queues.MAIN) on the main looper; its return value (null for
 * Unit) resolves the call and a throw rejects it with the message. A function that takes a Promise
 * settles it itself.
 */
package expo.modules.kotlin.functions

import android.os.Handler
import android.os.Looper
import expo.modules.kotlin.Promise
import java.util.concurrent.Executors
import kotlin.reflect.KType

enum class Queues { MAIN, DEFAULT }

class AsyncFunction(val types: List<KType>, private val body: (List<Any?>) -> Any?) {
  var queue = Queues.DEFAULT
    private set

  fun runOnQueue(queue: Queues) = apply { this.queue = queue }

  fun call(args: List<Any?>, promise: Promise) {
    val takesPromise = types.lastOrNull()?.classifier == Promise::class
    val run = Runnable {
      try {
        val result = body(if (takesPromise) args + promise else args)
        if (!takesPromise) promise.resolve(result.takeUnless { it == Unit })
      } catch (error: Throwable) {
        promise.reject("ERR_FUNCTION_CALL", error.message ?: error.toString(), error)
      }
    }
    if (queue == Queues.MAIN) Handler(Looper.getMainLooper()).post(run) else background.execute(run)
  }

  private companion object {
    val background = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
  }
}
