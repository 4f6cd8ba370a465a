/*
 * Stand-in, under the name the app shell calls, for React Native's DefaultReactActivityDelegate:
 * a delegate for one component with a fabric flag. See ../ReactPackage.kt.
 */
package com.facebook.react.defaults

import android.app.Activity
import com.facebook.react.u_2

open class b_2(activity: Activity, mainComponentName: String, override val fabricEnabled: Boolean) :
    u_2(activity, mainComponentName)
