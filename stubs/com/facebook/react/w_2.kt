/*
 * Stand-in, under the name the app shell calls, for React Native's ReactApplication: an
 * application that gives its React Native host (a) and its React host (b). See ReactPackage.kt.
 */
package com.facebook.react

interface w_2 {
    fun a(): O_2
    fun b(): z_2
}
