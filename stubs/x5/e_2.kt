/*
 * Stand-in, under the name the app shell calls, for React Native's ReleaseLevel. React Native is
 * not served in a form that runs here: it needs native libraries and androidx.
 */
package x5

enum class e_2 { STABLE }
