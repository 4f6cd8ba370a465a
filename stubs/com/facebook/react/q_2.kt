/*
 * Stand-in, under the name the app shell calls, for React Native's ReactActivity: it creates its
 * delegate with A() and hands it the saved state; back ends in a(), which finishes the activity.
 * See ReactPackage.kt.
 */
package com.facebook.react

import android.app.Activity
import android.os.Bundle

abstract class q_2 : Activity() {
    protected abstract fun A(): u_2

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        A().onCreate(savedInstanceState)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() = a()

    open fun a() = finish()
}
