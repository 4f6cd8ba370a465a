/*
 * Stand-in, under the name the app shell calls, for React Native's native code loader: there is
 * no native code here, so loading only turns on what defaults.a_2.a() reports. See ReactPackage.kt.
 */
package com.facebook.react

import android.content.Context
import com.facebook.react.defaults.a_2

object M_2 {
    fun a(context: Context) { a_2.loaded = true }
}
