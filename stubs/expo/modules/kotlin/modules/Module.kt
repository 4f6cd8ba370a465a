/*
 * Stand-in for Expo modules core's Module base class (see AppContext.kt for why).
 */
package expo.modules.kotlin.modules

import android.os.Bundle
import expo.modules.kotlin.AppContext

abstract class Module {
    /** Set by the host before the definition is built. */
    lateinit var appContext: AppContext

    abstract fun definition(): ModuleDefinitionBuilder

    fun sendEvent(name: String, body: Bundle? = null) = appContext.onEvent(name, body)
}
