/*
 * Stand-in for Expo modules core's CodedException (see AppContext.kt for why): an exception whose
 * code reaches JavaScript with the rejected promise.
 */
package expo.modules.kotlin.exception

open class CodedException(val code: String, message: String?, cause: Throwable?) :
    Exception(message, cause)
