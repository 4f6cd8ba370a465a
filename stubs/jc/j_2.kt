/*
 * Stand-in, under the name AlarmEngine calls, for the library call that keeps a value from going
 * below a minimum (Kotlin's coerceAtLeast).
 */
package jc

object j_2 {
    fun f(value: Long, min: Long): Long = if (value < min) min else value
}
