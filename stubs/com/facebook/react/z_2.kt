/*
 * Stand-in, under the name the app shell calls, for React Native's ReactHost: it keeps the
 * components started on it, with their fabric flag, where React Native would render them.
 * See ReactPackage.kt.
 */
package com.facebook.react

import android.content.Context

class z_2(context: Context, val host: O_2) {
    val surfaces = mutableListOf<Pair<String, Boolean>>()

    fun start(component: String, fabricEnabled: Boolean) { surfaces += component to fabricEnabled }
}
