// Stand-in for the exceptions of Expo's modules runtime (expo-modules-core), which can't be built
// here: only what DoctorAppUpdater throws.
package expo.modules.kotlin.exception

/**
 * An error that reaches JavaScript with its code.
 */
open class CodedException(val code: String, message: String?, cause: Throwable? = null) : Exception(message, cause)

object Exceptions {
  class ReactContextLost : CodedException("ERR_REACT_CONTEXT_LOST", "The React context has been lost.")
}
