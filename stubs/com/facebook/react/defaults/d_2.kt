/*
 * Stand-in, under the name the app shell calls, for React Native's DefaultReactNativeHost; the
 * application gives its members. See ../ReactPackage.kt.
 */
package com.facebook.react.defaults

import android.app.Application
import com.facebook.react.O_2

abstract class d_2(application: Application) : O_2(application)
