/*
 * Runs alarm playback on the main thread, with every public call routed there through onMain. Each
 * pass of syncNow fires due entries and re-reads the store. It then stops the ringer or loops one
 * sound, refreshes the ringing notifications and reposts itself for the next relevant time.
 * Announcements put looping on hold: the speaking set stays non-empty until speech completes or a
 * failsafe expires, and either event triggers another pass.
 */
package com.dordatix.rentalalarm

import android.content.Context
import android.os.Handler
import android.os.Looper
import jc.j_2

/**
 * AlarmEngine is the native owner of ringing. It owns Ringer, Announcer, Notifications and Store, and decides
 * from the current time and the entries in Store when ringing starts and stops. It is a singleton obtained
 * through [get].
 */
class AlarmEngine private constructor(context: Context) {
  /**
   * The long-lived singleton keeps only the application context, never the caller's Activity.
   */
  private val ctx: Context = context.applicationContext
  private val store = AlarmStore(ctx)
  private val ringer = Ringer(ctx, store)
  private val announcer = Announcer(ctx, store)

  /** Alarm ids whose announcement is still pending. Main thread only. */
  private val speaking = HashSet<String>()
  private val handler = Handler(Looper.getMainLooper())
  /**
   * One reused Runnable, so removeCallbacks(tick) cancels the previous schedule and at most one
   * tick is pending.
   */
  private val tick = Runnable { syncNow() }
  private val endPreview = Runnable { ringer.stopPreview() }

  init {
    ringer.restoreVolume()
    Notifications.ensureChannels(ctx, store.strings())
  }

  /** The ringer's current sound key */
  val ringingSound: String?
    get() = ringer.currentSound

  /** The sound key currently being previewed or null */
  val previewingSound: String?
    get() = ringer.previewSound

  val isRinging: Boolean
    get() = ringer.isLooping

  /** Play a 2 s preview. Does nothing if the sound is unknown or an alarm is looping. */
  fun preview(sound: String) = onMain {
    val known = AlarmMath.soundOrNull(sound) ?: return@onMain
    if (ringer.isLooping) return@onMain
    ringer.preview(known)
    // Removing first restarts the 2000 ms window: previews at t=0 and t=1500 stop at t=3500.
    handler.removeCallbacks(endPreview)
    handler.postDelayed(endPreview, PREVIEW_MS)
  }

  /** Silence one alarm, then re-evaluate the rest. */
  fun mute(alarmId: String): Unit = onMain {
    store.update { AlarmMath.mute(it, alarmId, clock()) }
    // Runs immediately, so the ringer stops if the muted alarm was the only one sounding.
    syncNow()
  }

  /** Re-evaluate all entries; call after alarm state changes. */
  fun sync() = onMain { syncNow() }

  private fun syncNow() {
    // One timestamp serves the whole pass, so firing, sounding and the next delay all agree.
    val now = clock()

    // Fire every due entry (warning: chime + notification; alarm: ring + announce).

    for (e in AlarmMath.due(store.entries(), now)) fire(e, now)

    // Read again after firing, because fire updates the store.
    val entries = store.entries()
    val ringing = AlarmMath.ringing(entries)
    val sounding = AlarmMath.sounding(entries, now)

    // Stop the ringer, or loop the sound of the most recently fired sounding alarm.

    when {
      sounding.isEmpty() -> ringer.stop()
      // Picks the largest firedAtMs: entries fired at 1000 and 5000 loop the second one's sound.
      // The first branch guarantees the list is non-empty.
      speaking.isEmpty() -> ringer.loop(sounding.maxByOrNull { it.firedAtMs!! }!!.sound)
      // else still announcing: the ringer waits for the announcement
    }

    Notifications.syncRinging(ctx, store.strings(), ringing)

    // Schedule the next tick at the earliest of the next wake and the next quiet time.

    handler.removeCallbacks(tick)
    // Nulls are dropped; if both are null, no tick is posted and the engine stays idle until sync
    // or mute.
    val nextWake = listOfNotNull(AlarmMath.nextWake(entries), AlarmMath.nextQuiet(entries, now))
      .minOrNull()
    if (nextWake != null) {
      handler.postDelayed(tick, j_2.f(nextWake - now, 0))  
    }
  }

  private fun fire(e: AlarmEntry, now: Long) {
    // An entry with no wake crossing is skipped entirely: no sound, no record, no event.
    val crossing = AlarmMath.nextWakeMs(e) ?: return
    // Any kind other than "warning" takes the alarm path.
    if (e.kind == "warning") {
      ringer.chime() 
      Notifications.warn(ctx, store.strings(), e)
      store.update { AlarmMath.spend(it, e.alarmId) }
    } else {
      store.update { AlarmMath.markFired(it, e.alarmId, now) }
      e.announce?.let { text ->
        // Raise the volume for the announcement.
        ringer.raiseVolume()
        // Added before speaking, so the syncNow pass that follows sees a pending announcement and
        // does not loop.
        speaking.add(e.alarmId)

        // Runs when speech ends, or after the failsafe delay if it never reports back.
        val onSpoken = Runnable {
          // remove is true only once, so whichever of completion and failsafe arrives second does
          // nothing.
          if (speaking.remove(e.alarmId)) {
            announcer.drop(e.alarmId)
            syncNow()
          }
        }
        handler.postDelayed(onSpoken, ANNOUNCE_FAILSAFE_MS)
        // The completion is posted to the main handler, where speaking is kept.
        announcer.speak(e.alarmId, text, store.strings().ttsLocale) { handler.post(onSpoken) }
      }
    }
    // Recorded for both kinds, after the kind-specific work.
    store.recordRing(e.alarmId, crossing, now)
    RentalAlarmBus.emit("onRing", e.alarmId, e.sessionId)
  }

  // Callers may be on any thread: all engine work runs on the main thread.
  private fun onMain(action: () -> Unit) {
    // On the main thread the action runs inline; otherwise it is queued and the caller returns
    // first.
    if (Looper.myLooper() == Looper.getMainLooper()) action() else handler.post(action)
  }

  private fun shutdown() {
    // A null token clears every pending tick, preview end and failsafe.
    handler.removeCallbacksAndMessages(null)
    ringer.stop()
    ringer.stopPreview()
    announcer.shutdown()
  }

  companion object {
    private const val PREVIEW_MS = 2000L

    /** Longest wait for an announcement before the ringer is re-evaluated. */
    private const val ANNOUNCE_FAILSAFE_MS = 4000L

    @Volatile private var instance: AlarmEngine? = null

    /** Seam for tests. Production always uses [System.currentTimeMillis]. */
    internal var clock: () -> Long = { System.currentTimeMillis() }

    /**
     * Double-checked: the unsynchronized read is the fast path, and the second check under the
     * lock stops two threads from each building an engine.
     */
    fun get(ctx: Context): AlarmEngine = instance ?: synchronized(this) {
      instance ?: AlarmEngine(ctx.applicationContext).also { instance = it }
    }

    /** Shuts down the instance and restores the real clock; for tests only. */
    internal fun resetForTest() {
      instance?.shutdown()
      instance = null
      clock = { System.currentTimeMillis() }
    }
  }
}
