// Stand-in for expo-modules-core (not buildable here): the error type that a rejected promise carries.
package expo.modules.kotlin.exception

/**
 * It has no code property, unlike Expo's CodedException, which gives each error a code.
 */
open class CodedException(message: String?, cause: Throwable? = null) : Exception(message, cause)
