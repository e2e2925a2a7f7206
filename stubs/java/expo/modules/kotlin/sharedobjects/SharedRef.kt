/* Stand-in for the Expo modules core's SharedRef (see AppContext.kt): a native object that the JavaScript holds by reference. */
package expo.modules.kotlin.sharedobjects

open class SharedRef<T>(val ref: T)
