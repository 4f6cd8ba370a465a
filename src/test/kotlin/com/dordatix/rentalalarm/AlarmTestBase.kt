/*
 * Shared setup for the Robolectric alarm tests: one application, one store and the audio service.
 * A single mutable clock feeds AlarmEngine and moves in step with the main looper. Helpers build
 * entries due at the current time, schedule them by writing the store and calling sync, and look
 * up posted notifications. After each test the engine, the tone player and the bus listener are
 * reset.
 */
package com.dordatix.rentalalarm

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.media.AudioManager
import android.os.Looper
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** What the alarm tests share: the app, one clock for the engine and the main looper, posted notifications. */
abstract class AlarmTestBase {
    val app: Application = RuntimeEnvironment.getApplication()
    val store = AlarmStore(app)
    val audio: AudioManager = app.getSystemService(AudioManager::class.java)
    /**
     * Test time in milliseconds; tests move it directly or through advance.
     */
    var now = 1_000_000L

    /**
     * The engine reads the lambda on each use, so later changes to now move engine time as well.
     */
    @Before fun startClock() { AlarmEngine.clock = { now } }

    /**
     * The engine and tone player are shared singletons, so they are reset after each test to keep
     * state from leaking into the next.
     */
    @After fun resetEngine() {
        AlarmEngine.resetForTest()
        ScanTone.resetForTest()
        RentalAlarmBus.listener = null
    }

    /**
     * Clock and looper move by the same amount, so delayed callbacks run exactly when engine time
     * reaches them.
     */
    fun advance(ms: Long) {
        now += ms
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    }

    fun posted(tag: String, id: Int): Notification? = app.getSystemService(NotificationManager::class.java)
        .activeNotifications.singleOrNull { it.tag == tag && it.id == id }?.notification

    /**
     * Each entry rings at now and so is due at once; the ids map to s-<id> and Meja <id>.
     */
    fun alarm(id: String, kind: String = "alarm", reRing: Int? = null, announce: String? = null) =
        AlarmEntry(id, "s-$id", "Meja $id", kind, now, reRing, announce)

    fun schedule(e: AlarmEntry) {
        store.update { AlarmMath.upsert(it, e) }
        AlarmEngine.get(app).sync()
    }
}
