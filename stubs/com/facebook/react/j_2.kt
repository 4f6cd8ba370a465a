/*
 * Stand-in, under the name the app shell calls, for the generated PackageList: the packages linked
 * into the app, none here. See ReactPackage.kt.
 */
package com.facebook.react

class j_2(host: O_2) {
    fun a(): List<ReactPackage> = emptyList()
}
