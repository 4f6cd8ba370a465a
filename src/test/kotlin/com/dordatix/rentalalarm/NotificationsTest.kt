/*
 * Checks the notifications for ringing alarms and warnings: their text, flags, intents and
 * actions, and how the set of ring notifications follows the ringing list. It also follows the
 * mute action and the tap through to the engine and to consumeOpenedSession. Notifications are
 * keyed by the alarm id as tag plus a kind id, so ring and warning notices for one alarm sit side
 * by side.
 */
package com.dordatix.rentalalarm

import android.app.Notification
import android.os.Looper
import com.dordatix.cashier.MainActivity
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.ModuleHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationsTest : AlarmTestBase() {
    /**
     * Default strings, whose ring title template gives Waktu habis: Meja a1 below.
     */
    private val s = AlarmStrings()

    private fun Notification.title() = extras.getString(Notification.EXTRA_TITLE)

    @Test fun ringNotificationOpensTheSessionAndMutesOnlyWhenItReRings() {
        // With a 90 s re-ring interval the notification gets a second, mute action.
        val n = Notifications.ring(app, s, alarm("a1", reRing = 90))
        assertEquals("Waktu habis: Meja a1", n.title())
        assertEquals(s.ringBody, n.extras.getString(Notification.EXTRA_TEXT))
        assertTrue(n.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertEquals(Notification.CATEGORY_ALARM, n.category)
        val open = shadowOf(n.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, open.component!!.className)
        assertEquals("s-a1", open.getStringExtra(Notifications.EXTRA_SESSION_ID))
        assertEquals(listOf("Buka meja", "Senyapkan 2 mnt"), n.actions.map { it.title.toString() })
        // The open action reuses the content intent.
        assertEquals(n.contentIntent, n.actions[0].actionIntent)

        // Without a re-ring interval there is only the open action.
        assertEquals(1, Notifications.ring(app, s, alarm("a2")).actions.size)
    }

    @Test fun muteActionReachesTheReceiverAndSilencesThatAlarm() {
        schedule(alarm("a1", reRing = 60))
        posted("a1", Notifications.ID_RING)!!.actions[1].actionIntent.send()
        // The broadcast is delivered through the main looper, so it must idle before the engine is
        // muted.
        shadowOf(Looper.getMainLooper()).idle()

        assertFalse(AlarmEngine.get(app).isRinging)
        // A 60 s interval mutes until now + 60 000.
        assertEquals(now + 60_000, store.entries().single().mutedUntilMs)
    }

    @Test fun warningNotificationAutoCancelsAndTimesOut() {
        Notifications.warn(app, s, alarm("w1"))
        val n = posted("w1", Notifications.ID_WARN)!!
        assertEquals("Meja w1 hampir habis", n.title())
        assertTrue(n.flags and Notification.FLAG_AUTO_CANCEL != 0)
        // The warning removes itself after 60 s even if it is never tapped.
        assertEquals(60_000L, n.timeoutAfter)
    }

    @Test fun syncRingingCancelsStaleRingNotificationsAndKeepsWarnings() {
        val (a1, a2) = alarm("a1") to alarm("a2")
        Notifications.warn(app, s, a1)
        // The second call drops a1 from the list, so a1's ring notification is cancelled, while
        // its warning under the same tag with another id stays.
        Notifications.syncRinging(app, s, listOf(a1, a2))
        Notifications.syncRinging(app, s, listOf(a2))

        assertNull(posted("a1", Notifications.ID_RING))
        assertNotNull(posted("a1", Notifications.ID_WARN))
        assertNotNull(posted("a2", Notifications.ID_RING))
    }

    /**
     * The session must be handed out on the first call and null on the second.
     */
    @Test fun tapOpensTheAppWithTheSessionThatConsumeOpenedSessionGivesOnce() {
        schedule(alarm("a1"))
        posted("a1", Notifications.ID_RING)!!.contentIntent.send()
        val started = shadowOf(app).nextStartedActivity
        val activity = Robolectric.buildActivity(MainActivity::class.java, started).setup().get()

        val js = ModuleHost(RentalAlarmModule(), AppContext(app, activity))
        assertEquals("s-a1", js.call("consumeOpenedSession"))
        assertNull(js.call("consumeOpenedSession"))
    }
}
