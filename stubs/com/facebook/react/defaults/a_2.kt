/*
 * Stand-in, under the name the app shell calls, for React Native's new architecture entry point:
 * a.e keeps the release level, and a() reports whether the native code was loaded, which turns
 * fabric on. See ../ReactPackage.kt.
 */
package com.facebook.react.defaults

import x5.e_2

class a_2 private constructor() {
    var releaseLevel: e_2? = null
        private set

    fun e(level: e_2) { releaseLevel = level }

    companion object {
        @JvmField val a = a_2()
        internal var loaded = false

        fun a(): Boolean = loaded
    }
}
