/*
 * Hosts the JavaScript component registered as "main", with A() building the surface setup from
 * C() so both use the same name. onCreate calls sb.d_2.a.k(this) before the superclass and never
 * restores saved state. On API 30 and below the back handler a() keeps the task alive.
 */
package com.dordatix.cashier

import android.os.Build
import android.os.Bundle
import com.facebook.react.q_2
import com.facebook.react.u_2
import u9.m_2

class MainActivity : q_2() {

    /**
     * Returns the name of the main component registered from JavaScript. This is used to schedule
     * rendering of the component.
     */
    protected fun C(): String = "main"

    /**
     * Returns the instance of the [u_2], which configures the surface for
     * the current activity.
     *
     * @return The instance of [u_2] which defines how your surface is created.
     */
    override fun A(): u_2 =
        m_2(
            this,
            true,
            object : com.facebook.react.defaults.b_2(
                this,
                C(),
                com.facebook.react.defaults.a_2.a()) {})

    /**
     * On API 30 and below, move the task to the back instead of finishing the root activity.
     */
    override fun a() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
            // moveTaskToBack(false) moves the task only when this activity is the task's root;
            // when it returns false, the superclass handling runs instead.
            if (!moveTaskToBack(false)) {
                super.a()
            }
        } else {
            super.a()
        }
    }

    /**
     * Pass null for the instance state so no saved state is restored.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        sb.d_2.a.k(this)
        super.onCreate(null)
    }
}
