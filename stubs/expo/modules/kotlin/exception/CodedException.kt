// Stand-in for Expo's module runtime (expo-modules-core): the error a rejected call carries back
// to the caller, with a code and the message of what failed.
package expo.modules.kotlin.exception

open class CodedException(val code: String, message: String?, cause: Throwable? = null) :
  Exception(message, cause)
