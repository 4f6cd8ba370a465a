/*
 * Stand-in, under the name the app shell calls, for Expo's ReactNativeHostWrapper: it hands each
 * member on to the host it wraps, and f.a builds the React host on a host, once. Expo's app shell
 * is not served in a form that runs here: it needs React Native's native libraries and androidx.
 */
package u9

import android.app.Application
import android.content.Context
import com.facebook.react.O_2
import com.facebook.react.ReactPackage
import com.facebook.react.z_2

class o_2(application: Application, private val host: O_2) : O_2(application) {
    override fun f(): Boolean = host.f()
    override fun getJSMainModuleName(): String = host.getJSMainModuleName()
    override fun getPackages(): List<ReactPackage> = host.getPackages()
    override fun j(): Boolean = host.j()

    companion object f {
        fun a(context: Context, host: O_2): z_2 =
            host.reactHost ?: z_2(context, host).also { host.reactHost = it }
    }
}
