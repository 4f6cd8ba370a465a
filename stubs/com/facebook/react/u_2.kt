/*
 * Stand-in, under the name the app shell calls, for React Native's ReactActivityDelegate: on
 * create it runs its component on the application's React host. See ReactPackage.kt.
 */
package com.facebook.react

import android.app.Activity
import android.os.Bundle

open class u_2(protected val activity: Activity, private val mainComponentName: String?) {
    protected open val fabricEnabled = false

    open fun onCreate(savedInstanceState: Bundle?) {
        val component = mainComponentName ?: return
        (activity.application as w_2).b().start(component, fabricEnabled)
    }
}
