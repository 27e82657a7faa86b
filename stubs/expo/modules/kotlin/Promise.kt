// Stand-in for Expo's module runtime (expo-modules-core): the promise a host hands to an
// AsyncFunction whose last parameter is a Promise. Only what this module and its host use.
package expo.modules.kotlin

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?, cause: Throwable?)
}
