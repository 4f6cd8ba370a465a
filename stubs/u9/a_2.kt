/*
 * Stand-in, under the name the app shell calls, for Expo's ApplicationLifecycleDispatcher: it
 * tells linked packages of the application's creation (b) and configuration changes (c); none are
 * linked here, so it has nothing to do. See o_2.kt.
 */
package u9

import android.app.Application
import android.content.res.Configuration

object a_2 {
    fun b(application: Application) {}
    fun c(application: Application, newConfig: Configuration) {}
}
