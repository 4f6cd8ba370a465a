/*
 * Stand-in, under the name the app shell calls, for React Native's ReactNativeHost: developer
 * support (f), the JavaScript entry module, the linked packages and the new architecture flag (j).
 * See ReactPackage.kt.
 */
package com.facebook.react

import android.app.Application

abstract class O_2(application: Application) {
    /** The React host built on this host; there is one. */
    internal var reactHost: z_2? = null

    abstract fun f(): Boolean
    abstract fun getJSMainModuleName(): String
    abstract fun getPackages(): List<ReactPackage>
    abstract fun j(): Boolean
}
