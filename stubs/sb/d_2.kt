/*
 * Stand-in, under the name the app shell calls, for Expo's splash screen manager: a.k registers
 * the splash on an activity, and there is no splash to show here. Expo's app shell is not served
 * in a form that runs here: it needs React Native's native libraries and androidx.
 */
package sb

import android.app.Activity

class d_2 private constructor() {
    fun k(activity: Activity) {}

    companion object {
        @JvmField val a = d_2()
    }
}
