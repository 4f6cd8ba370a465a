/*
 * Connects JavaScript to the native rental-alarm machinery. Functions that change alarms first
 * write to AlarmStore, then call sync() so AlarmEngine works from the stored state. Ring and open
 * events reach JavaScript in two ways: through the RentalAlarmBus listener, and through a
 * session-id extra on an incoming intent. getState builds a read-only snapshot for the UI.
 */
package com.dordatix.rentalalarm

import android.content.Context
import android.media.AudioManager

import androidx.core.os.bundleOf

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * Expo module that schedules rental alarms, forwards their events to JavaScript and
 * reports the native alarm state.
 */
class RentalAlarmModule : Module() {
  /**
   * Throws when no React context is attached, so every store, settings or engine access fails
   * until one is.
   */
  private val ctx: Context
    get() = appContext.reactContext ?: throw IllegalArgumentException("no react context")

  /**
   * A new AlarmStore is built on each access, so callers that need several reads keep one
   * instance.
   */
  private val store get() = AlarmStore(ctx)

  /**
   * Snapshot of the stored alarms, notification setting and alarm-stream volume for the UI.
   */
  private fun state(): Map<String, Any?> {
    // One store instance serves the entries, running count and last-ring reads below.
    val alarmStore = store
    val entries = alarmStore.entries()
    return mapOf(
      "notifications" to AlarmSettings.notifications(ctx),
      "alarmVolume" to ctx.getSystemService(AudioManager::class.java).getStreamVolume(AudioManager.STREAM_ALARM),
      "alarmVolumeMax" to ctx.getSystemService(AudioManager::class.java).getStreamMaxVolume(AudioManager.STREAM_ALARM),
      "runningCount" to alarmStore.runningCount,
      "scheduled" to entries.map {
        // Long timestamps become doubles because JavaScript numbers are doubles, and nullable
        // fields stay null.
        mapOf(
          "alarmId" to it.alarmId,
          "kind" to it.kind,
          "ringAtMs" to it.ringAtMs.toDouble(),
          "firedAtMs" to it.firedAtMs?.toDouble(),
          "mutedUntilMs" to it.mutedUntilMs?.toDouble(),
        )
      },
      // Ids of the entries that are ringing right now.
      "ringing" to AlarmMath.ringing(entries).map { it.alarmId },
      "lastRing" to alarmStore.lastRing()?.let {
        mapOf(
          "alarmId" to it.getString("alarmId"),
          "scheduledAtMs" to it.getLong("scheduledAtMs").toDouble(),
          "firedAtMs" to it.getLong("firedAtMs").toDouble(),
        )
      },
      "lastAnnounced" to alarmStore.lastAnnounced,
    )
  }

  /**
   * Every mutating function calls this after writing, so the engine never acts on stale stored
   * alarms.
   */
  private fun sync() = AlarmEngine.get(ctx).sync()

  override fun definition() = ModuleDefinition {
    Name("RentalAlarm")
    Events("onRing", "onOpen")

    OnCreate {
      // The listener is set on create and cleared on destroy, so bus events are forwarded only
      // while the module is alive.
      RentalAlarmBus.listener = { event, alarmId, sessionId ->
        sendEvent(event, bundleOf("alarmId" to alarmId, "sessionId" to sessionId))
      }
    }
    OnDestroy { RentalAlarmBus.listener = null }

    // Forwards a session id carried by a new intent to JavaScript and consumes it.
    OnNewIntent { intent ->
      val session = intent.getStringExtra(Notifications.EXTRA_SESSION_ID) ?: return@OnNewIntent
      // The extra is removed so that this intent reports the session only once.
      intent.removeExtra(Notifications.EXTRA_SESSION_ID)
      sendEvent("onOpen", bundleOf("alarmId" to null, "sessionId" to session))
    }

    /**
     * Validates the alarm before anything is persisted, stores it in place of any entry with
     * the same id and resyncs the engine.
     */
    AsyncFunction("schedule") { spec: ScheduleSpec ->
      val candidate = AlarmEntry(
        spec.alarmId, spec.sessionId, spec.unitLabel,
        spec.kind, spec.ringAtMs.toLong(), spec.reRingEverySec, spec.announce,
        sound = AlarmMath.soundOf(spec.sound),
      )
      // A non-null validation result means the spec is rejected before the store is touched.
      if (AlarmMath.validate(candidate) != null) throw InvalidSpecException()

      // Upsert replaces any entry with the same alarmId, so scheduling an id twice leaves one
      // entry.
      store.update { AlarmMath.upsert(it, candidate) }
      sync()
    }

    /** Retires one alarm's entries and resyncs the engine. */
    AsyncFunction("cancel") { alarmId: String ->
      store.update { AlarmMath.spend(it, alarmId) }
      sync()
    }

    AsyncFunction("cancelAll") {
      // Removes every stored entry before the engine resyncs.
      store.clearAll()
      sync()
    }

    /** Persists how many unit timers are currently running and resyncs the engine. */
    AsyncFunction("setRunning") { count: Int ->
      store.runningCount = count
      // A count of zero is stored like any other value.
      sync()
    }

    /** Stores the strings the alarms use. */
    AsyncFunction("setStrings") { s: Map<String, Any?> ->
      store.saveStrings(AlarmStrings.fromMap(s))
    }

    // Returns the snapshot built by state().
    AsyncFunction("getState") { state() }

    /** Plays a sound preview through the engine. */
    AsyncFunction("preview") { sound: String ->
      AlarmEngine.get(ctx).preview(sound)
    }

    /** Plays the scanner's feedback tone for the given outcome. */
    AsyncFunction("scanTone") { outcome: String ->
      ScanTone.play(outcome)
    }

    /**
     * Returns the session id carried by the current activity's intent, if any, and removes it
     * from the intent.
     */
    AsyncFunction("consumeOpenedSession") {
      // Resolves to null when there is no current activity or the intent has no session extra.
      val intent = appContext.currentActivity?.intent
      val session = intent?.getStringExtra(Notifications.EXTRA_SESSION_ID)
      intent?.removeExtra(Notifications.EXTRA_SESSION_ID)
      session
    }
  }
}
