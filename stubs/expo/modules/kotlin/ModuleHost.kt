/*
 * Stand-in for the part of Expo's runtime that hosts a module: it attaches the AppContext, runs
 * the module's lifecycle blocks and calls its functions by name with JavaScript-like values
 * (String, Number, Boolean, Map, List, null). A function's result is returned and its exception
 * thrown, where Expo would resolve or reject the JavaScript promise.
 */
package expo.modules.kotlin

import android.content.Intent
import expo.modules.kotlin.modules.Module

class ModuleHost(module: Module, appContext: AppContext) {
    private val definition = module.also { it.appContext = appContext }.definition()

    fun create() = definition.onCreate()
    fun destroy() = definition.onDestroy()
    fun newIntent(intent: Intent) = definition.onNewIntent(intent)

    fun call(function: String, vararg args: Any?): Any? =
        requireNotNull(definition.functions[function]) { "no function $function" }(args.toList())
}
