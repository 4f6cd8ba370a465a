/*
 * Checks the app shell under Robolectric: what the application object sets up at start, what one
 * MainActivity launch leaves in app.b().surfaces, and how back press behaves on either side of API
 * 30. Activities come from Robolectric's activity controller, and the back test changes
 * Build.VERSION.SDK_INT and restores it.
 */
package com.dordatix.cashier

import android.os.Build
import com.facebook.react.defaults.a_2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import x5.e_2

@RunWith(RobolectricTestRunner::class)
class AppShellTest {
    private val app = RuntimeEnvironment.getApplication() as MainApplication

    private fun open() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test fun appStartSetsUpTheReactNativeAndReactHosts() {
        assertEquals(e_2.STABLE, a_2.a.releaseLevel)
        assertTrue("native code loaded", a_2.a())
        val host = app.a()
        // Repeated calls must return the very same object.
        assertSame(host, app.a())
        assertEquals(".expo/.virtual-metro-entry", host.getJSMainModuleName())
        assertEquals(emptyList<Any>(), host.getPackages())
        assertFalse(host.f())
        assertTrue(host.j())
        assertSame(host, app.b().host)
    }

    @Test fun mainActivityRunsTheMainComponentWithFabric() {
        open()
        // One launch adds exactly one entry, named main and flagged true.
        assertEquals(listOf("main" to true), app.b().surfaces)
    }

    @Suppress("DEPRECATION")
    @Test fun backFinishesAboveApi30AndMovesTheTaskBackAtOrBelowIt() {
        // All three activities are built before SDK_INT changes, so their setup runs at the real
        // level.
        val (now, api30, api30NotRoot) = Triple(open(), open(), open())
        now.onBackPressed()
        assertTrue(now.isFinishing)
        // At the runner's own level, back finishes the activity instead of moving the task.
        assertFalse(shadowOf(now).isTaskMovedToBack)

        val sdk = Build.VERSION.SDK_INT
        // Build.VERSION.SDK_INT is a static final field, so it is overwritten through reflection;
        // finally restores it so later tests see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
        try {
            api30.onBackPressed()
            assertTrue(shadowOf(api30).isTaskMovedToBack)
            assertFalse(api30.isFinishing)
            // A non-root activity cannot move its task back, so the test expects back to fall
            // through to finishing.
            shadowOf(api30NotRoot).setIsTaskRoot(false)
            api30NotRoot.onBackPressed()
            assertTrue("moving failed, so the default handling ran", api30NotRoot.isFinishing)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }
}
