/*
 * Builds one O_2 at construction and returns it from a(), so every caller shares that instance.
 * The anonymous d_2 subclass names the JS entry module and takes its packages from j_2. onCreate
 * sets the release level, then calls M_2.a and a_2.b in that order. Configuration changes are
 * forwarded to a_2.c.
 */
package com.dordatix.cashier

import android.app.Application
import android.content.res.Configuration
import com.facebook.react.M_2
import com.facebook.react.O_2
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.d_2
import com.facebook.react.j_2
import com.facebook.react.w_2
import com.facebook.react.z_2
import java.util.Locale
import u9.a_2
import u9.o_2
import x5.e_2

class MainApplication : Application(), w_2 {

  private val reactNativeHost: O_2 = o_2(
      this, 
      object : d_2(this){
        private val c: Boolean = true

        override fun f(): Boolean = false

        override fun getJSMainModuleName(): String = ".expo/.virtual-metro-entry"

        override fun getPackages(): List<ReactPackage> = j_2(this).a()

        // Backed by the constant field c, so j() always returns true.
        override fun j(): Boolean = c
      })

  override fun a(): O_2 = reactNativeHost

  override fun onCreate() {
    super.onCreate()
    // Fall back to the stable release level if the name is unknown
    val releaseLevel: e_2 = try {
      // valueOf matches the exact constant name, so the literal is upper-cased first; Locale.ROOT
      // keeps that mapping independent of the device language.
      e_2.valueOf("stable".uppercase(Locale.ROOT))
    } catch (e: IllegalArgumentException) {
      e_2.STABLE
    }
    com.facebook.react.defaults.a_2.a.e(releaseLevel)
    M_2.a(this)
    a_2.b(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    a_2.c(this, newConfig)
  }

  override fun b(): z_2 = o_2.f.a(applicationContext, a())
}
