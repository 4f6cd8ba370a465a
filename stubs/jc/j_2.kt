/*
 * Stand-in, under the name AlarmEngine calls, for the library call that keeps a value from going
 * below a minimum; it hands on to Kotlin's coerceAtLeast.
 */
package jc

object j_2 {
    fun f(value: Long, min: Long): Long = value.coerceAtLeast(min)
}
