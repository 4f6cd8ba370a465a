/*
 * Stand-in for Expo modules core's AppContext (npm serves expo-modules-core only as Android source
 * that needs React Native): the context and activity a module sees, and where its events go.
 */
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import android.os.Bundle

class AppContext(val reactContext: Context?, var currentActivity: Activity? = null) {
    /** Receives each event a module sends, with its name and body, as JavaScript would. */
    var onEvent: (name: String, body: Bundle?) -> Unit = { _, _ -> }
}
