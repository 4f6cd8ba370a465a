/*
 * Drives AlarmEngine with the shared clock from AlarmTestBase: entries are stored, sync runs, and
 * the main looper is stepped to release posted work. It checks speech before ringing, the
 * announcement failsafe, warnings, muting and alarm volume. Vibration, speech and notifications
 * are read through Robolectric shadows, and events through RentalAlarmBus.
 */
package com.dordatix.rentalalarm

import android.media.AudioManager.STREAM_ALARM
import android.os.Looper
import android.speech.tts.TextToSpeech
import java.util.Locale
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class AlarmEngineTest : AlarmTestBase() {
    /**
     * Each event as (name, alarmId, sessionId), e.g. (onRing, a1, s-a1).
     */
    private val bus = mutableListOf<Triple<String, String?, String>>()
    private val vibrator get() = shadowOf(app.getSystemService(android.os.VibratorManager::class.java).defaultVibrator)

    private fun listen() { RentalAlarmBus.listener = { n, a, s -> bus += Triple(n, a, s) } }

    @Test fun dueAlarmIsAnnouncedThenLoopsWithItsNotification() {
        listen()
        ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag("id-ID"))
        val engine = AlarmEngine.get(app)
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        // The alarm was due 300 ms ago. firedAtMs must be the clock at sync (1 000 300), while
        // lastRing keeps ringAt (1 000 000) as scheduledAtMs.
        val ringAt = now
        now += 300
        schedule(alarm("a1", announce = "Meja 1 habis").copy(ringAtMs = ringAt))

        assertEquals(now, store.entries().single().firedAtMs)
        assertEquals("Meja 1 habis", tts.lastSpokenText)
        assertFalse("the ringer waits for the announcement", engine.isRinging)
        // Speech completion arrives through the main looper, and only after it do lastAnnounced
        // and the ringer change.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("a1", store.lastAnnounced)
        assertTrue(engine.isRinging)
        assertEquals("alarm", engine.ringingSound)
        // A repeat index of 0 makes the vibration pattern loop from its start for as long as the
        // alarm rings.
        assertEquals(0, vibrator.repeat)
        assertNotNull(posted("a1", Notifications.ID_RING))
        val last = store.lastRing()!!
        assertEquals(listOf("a1", ringAt, now), listOf(last.getString("alarmId"), last.getLong("scheduledAtMs"), last.getLong("firedAtMs")))
        assertEquals(listOf(Triple("onRing", "a1", "s-a1")), bus)
    }

    @Test fun announcementFlushedByANewerOneStillReportsDone() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.US)
        val announcer = Announcer(app, store)
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        var firstDone = false
        announcer.speak("a1", "Meja 1 habis", "en-US") { firstDone = true }
        announcer.speak("a2", "Meja 2 habis", "en-US") {}
        // a2 interrupts a1, and the interrupted stop of a1 must still run a1's done callback.
        tts.utteranceProgressListener.onStop("a1", true)
        assertTrue(firstDone)
    }

    /**
     * Speech is never initialised here, so the announcement never ends; the ringer must start
     * exactly at 4000 ms and not at 3999 ms.
     */
    @Test fun announcementThatNeverEndsGivesWayAfterTheFailsafe() {
        val engine = AlarmEngine.get(app)
        schedule(alarm("a1", announce = "Meja 1 habis"))
        advance(3999)
        assertFalse(engine.isRinging)
        advance(1)
        assertTrue(engine.isRinging)
    }

    @Test fun dueWarningChimesNotifiesAndIsSpent() {
        listen()
        schedule(alarm("w1", kind = "warning"))

        // A single 300 ms buzz after no delay; unlike a ringing alarm it does not repeat.
        assertArrayEquals(longArrayOf(0, 300), vibrator.pattern)
        assertFalse(AlarmEngine.get(app).isRinging)
        assertNotNull(posted("w1", Notifications.ID_WARN))
        assertNull(posted("w1", Notifications.ID_RING))
        assertTrue(store.entries().isEmpty())
        assertEquals("w1", store.lastRing()!!.getString("alarmId"))
        assertEquals(listOf(Triple("onRing", "w1", "s-w1")), bus)
    }

    /**
     * Two alarms ring at once, and muting one must leave the other sounding.
     */
    @Test fun mutedAlarmIsSilentUntilItsIntervalEnds() {
        val engine = AlarmEngine.get(app)
        schedule(alarm("a1", reRing = 60))
        schedule(alarm("a2", reRing = 120))
        engine.mute("a1")
        assertTrue("a2 still sounds", engine.isRinging)

        engine.mute("a2")
        assertFalse(engine.isRinging)
        assertTrue(vibrator.isCancelled)
        // Muting silences the alarm without ending it, so its ring notification stays up.
        assertNotNull("still ringing, so its notification stays", posted("a1", Notifications.ID_RING))
        // a1's mute ends at now + 60 000; the engine must wake by itself exactly then, while a2
        // stays muted for 120 s.
        advance(59_999)
        assertFalse(engine.isRinging)
        advance(1)
        assertTrue(engine.isRinging)
    }

    @Test fun alarmVolumeIsRaisedWhileRingingAndRestoredAfter() {
        audio.setStreamVolume(STREAM_ALARM, 1, 0)
        schedule(alarm("a1"))
        // Volume 1 is raised to volumeFloor(7) = (49 + 9) / 10 = 5; 7 is the alarm stream maximum
        // that RentalAlarmModuleTest reports.
        assertEquals(5, audio.getStreamVolume(STREAM_ALARM))

        // The entry is removed behind the engine's back, and the next sync must notice, stop
        // ringing and restore volume 1.
        store.update { AlarmMath.spend(it, "a1") }
        AlarmEngine.get(app).sync()
        assertFalse(AlarmEngine.get(app).isRinging)
        assertEquals(1, audio.getStreamVolume(STREAM_ALARM))
    }
}
