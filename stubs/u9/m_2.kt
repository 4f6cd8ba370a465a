/*
 * Stand-in, under the name the app shell calls, for Expo's ReactActivityDelegateWrapper: it hands
 * on to the delegate it wraps. See o_2.kt.
 */
package u9

import android.app.Activity
import android.os.Bundle
import com.facebook.react.u_2

class m_2(activity: Activity, isNewArchitectureEnabled: Boolean, private val delegate: u_2) :
    u_2(activity, null) {
    override fun onCreate(savedInstanceState: Bundle?) = delegate.onCreate(savedInstanceState)
}
