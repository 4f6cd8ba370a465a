/*
 * Calls RentalAlarmModule's functions by name through ModuleHost, with JavaScript-shaped values,
 * and records the events it sends. The effects are checked in the store, on the engine, in
 * notifications, in audio volume and in played tones. The clock and looper come from
 * AlarmTestBase, and times travel as Doubles as JavaScript numbers do.
 */
package com.dordatix.rentalalarm

import android.content.Intent
import android.media.AudioManager.STREAM_ALARM
import android.speech.tts.TextToSpeech
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.ModuleHost
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToneGenerator

/** The functions and events JavaScript sees, called by name through the host as Expo's runtime would. */
@RunWith(RobolectricTestRunner::class)
class RentalAlarmModuleTest : AlarmTestBase() {
    /**
     * No activity is given, which is enough for every function used here.
     */
    private val appContext = AppContext(app)
    private val events = mutableListOf<Pair<String, Map<String, String?>>>()
    private val js = ModuleHost(RentalAlarmModule(), appContext).apply {
        // Records each event as its name plus a map of each body key to its string value.
        appContext.onEvent = { name, body -> events += name to body!!.keySet().associateWith { body.getString(it) } }
        create()
    }

    /**
     * A due alarm spec; because later pairs win in map addition, more can override any default.
     */
    private fun spec(id: String, vararg more: Pair<String, Any?>): Map<String, Any?> = mapOf(
        "alarmId" to id, "sessionId" to "s-$id", "unitLabel" to "Meja $id", "kind" to "alarm",
        "ringAtMs" to now.toDouble(),
    ) + more

    @Suppress("UNCHECKED_CAST")
    private fun state() = js.call("getState") as Map<String, Any?>
    private val engine get() = AlarmEngine.get(app)

    /**
     * The Doubles become Long now + 60 000 and Int 90, and the known sound bell is kept.
     */
    @Test fun scheduleStoresAGoodSpecThatRingsWhenDueAndRefusesABadOne() {
        js.call("schedule", spec("a1", "ringAtMs" to now + 60_000.0, "reRingEverySec" to 90.0, "sound" to "bell"))
        assertEquals(listOf(AlarmEntry("a1", "s-a1", "Meja a1", "alarm", now + 60_000, 90, null, "bell")), store.entries())

        // A blank alarmId is refused with the code rental_alarm_invalid_spec, and the store keeps
        // its one entry.
        val e = assertThrows(InvalidSpecException::class.java) { js.call("schedule", spec("", "ringAtMs" to now + 1.0)) }
        assertEquals("rental_alarm_invalid_spec", e.code)
        assertEquals(1, store.entries().size)

        // The alarm must sound exactly 60 000 ms later, with bell.
        advance(59_999)
        assertFalse(engine.isRinging)
        advance(1)
        assertEquals("bell", engine.ringingSound)
    }

    @Test fun cancelRetiresOneAlarmAndCancelAllEveryOne() {
        js.call("schedule", spec("a1"))
        js.call("schedule", spec("a2"))
        // Only a1 stops ringing and loses its notification; a2 keeps sounding.
        js.call("cancel", "a1")
        assertEquals(listOf("a2"), state()["ringing"])
        assertNull(posted("a1", Notifications.ID_RING))
        assertTrue(engine.isRinging)

        js.call("cancelAll")
        assertTrue(store.entries().isEmpty())
        assertNull(posted("a2", Notifications.ID_RING))
        assertFalse(engine.isRinging)
    }

    @Test fun setRunningIsReportedByGetState() {
        js.call("setRunning", 3.0)
        // The Double 3.0 is reported as the Int 3.
        assertEquals(3, state()["runningCount"])
    }

    @Test fun setStringsRewordsLaterNotificationsAndSpeech() {
        // The map is partial and ringBody is not a string; only ringTitle and ttsLocale are
        // expected to take effect, and ringBody keeps its default.
        js.call("setStrings", mapOf("ringTitle" to "Time up: {unit}", "ringBody" to 5, "ttsLocale" to "en-US"))
        // The engine is created here so the speech instance exists before its init listener is
        // called.
        AlarmEngine.get(app)
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        js.call("schedule", spec("a1", "announce" to "Meja 1"))

        val n = posted("a1", Notifications.ID_RING)!!
        assertEquals("Time up: Meja a1", n.extras.getString("android.title"))
        assertEquals(AlarmStrings().ringBody, n.extras.getString("android.text"))
        // The tag en-US must select Locale.US for speech.
        assertEquals(Locale.US, shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).currentLanguage)
    }

    @Test fun getStateReportsWhatWasDone() {
        audio.setStreamVolume(STREAM_ALARM, 2, 0)
        val ringAt = now
        // a1 has been due for 500 ms, so its firedAtMs is ringAt + 500; w1 lies 9 s ahead and
        // stays unfired.
        now += 500
        js.call("schedule", spec("a1", "ringAtMs" to ringAt.toDouble(), "reRingEverySec" to 60.0))
        js.call("schedule", spec("w1", "kind" to "warning", "ringAtMs" to now + 9_000.0))
        // While a1 sounds, volume 2 is raised to volumeFloor(7) = 5.
        assertEquals(5, state()["alarmVolume"])
        // After the mute nothing sounds, so the reported volume is back to 2 while a1 still counts
        // as ringing.
        engine.mute("a1")

        // All times come back as Doubles; lastAnnounced is null because neither spec has announce
        // text.
        assertEquals(mapOf(
            "notifications" to true, "alarmVolume" to 2, "alarmVolumeMax" to 7, "runningCount" to 0,
            "scheduled" to listOf(
                mapOf("alarmId" to "a1", "kind" to "alarm", "ringAtMs" to ringAt.toDouble(),
                    "firedAtMs" to now.toDouble(), "mutedUntilMs" to now + 60_000.0),
                mapOf("alarmId" to "w1", "kind" to "warning", "ringAtMs" to now + 9_000.0,
                    "firedAtMs" to null, "mutedUntilMs" to null),
            ),
            "ringing" to listOf("a1"),
            "lastRing" to mapOf("alarmId" to "a1", "scheduledAtMs" to ringAt.toDouble(), "firedAtMs" to now.toDouble()),
            "lastAnnounced" to null,
        ), state())
        shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).setNotificationsEnabled(false)
        assertEquals(false, state()["notifications"])
    }

    @Test fun previewPlaysAKnownSoundForTwoSecondsOnly() {
        audio.setStreamVolume(STREAM_ALARM, 1, 0)
        // horn is not a known sound, so nothing plays.
        js.call("preview", "horn")
        assertNull(engine.previewingSound)

        js.call("preview", "beep")
        assertEquals("beep", engine.previewingSound)
        // The tone lasts 2000 ms, and volume 1 is raised to 5 for that span only.
        assertEquals(2000L, ShadowToneGenerator.getPlayedTones().last().duration().toMillis())
        assertEquals(5, audio.getStreamVolume(STREAM_ALARM))
        advance(2000)
        assertNull(engine.previewingSound)
        assertEquals(1, audio.getStreamVolume(STREAM_ALARM))

        js.call("schedule", spec("a1"))
        js.call("preview", "bell")
        // A preview is refused while an alarm is ringing.
        assertNull("no preview over a ringing alarm", engine.previewingSound)
    }

    @Test fun scanTonePlaysHitAndMissTonesOnly() {
        js.call("scanTone", "hit")
        js.call("scanTone", "miss")
        // Only hit and miss play, each with its own tone type and length; maybe adds no tone.
        js.call("scanTone", "maybe")
        assertEquals(listOf(24 to 120L, 26 to 300L),
            ShadowToneGenerator.getPlayedTones().map { it.type() to it.duration().toMillis() })
    }

    @Test fun ringAndOpenReachJavaScriptAsEventsWhileTheModuleLives() {
        js.call("schedule", spec("a1"))
        val intent = Intent().putExtra(Notifications.EXTRA_SESSION_ID, "s-9")
        // The second identical intent must add no second onOpen event.
        js.newIntent(intent)
        js.newIntent(intent)
        assertEquals(listOf(
            "onRing" to mapOf("alarmId" to "a1", "sessionId" to "s-a1"),
            "onOpen" to mapOf("alarmId" to null, "sessionId" to "s-9"),
        ), events)

        // After destroy, a newly due alarm must send no event, so the count stays at 2.
        js.destroy()
        js.call("schedule", spec("a2"))
        assertEquals(2, events.size)
    }
}
