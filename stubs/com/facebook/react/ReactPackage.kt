/*
 * Stand-in for React Native's ReactPackage, a package linked into the app. React Native is not
 * served in a form that runs here: it needs native libraries and androidx.
 */
package com.facebook.react

interface ReactPackage
