/*
 * Persists the rental-alarm module's state in one private SharedPreferences file, one key per
 * value, and every write uses commit() so it is on disk before the call returns. The schedule is a
 * JSON list converted by AlarmEntry; update reads it, applies a caller function and writes the
 * result while holding a lock shared by every AlarmStore in the process, so concurrent
 * read-modify-write calls cannot lose each other's changes. The last ring and the wording are
 * stored as JSON text, and the volume is two ints whose saved key marks whether a pair exists.
 */
package com.dordatix.rentalalarm

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONObject

/**
 * SharedPreferences-backed persistence for the module: the alarm schedule, the running
 * count, the most recent ring, the saved alarm volume, the notification wording and the
 * last spoken announcement id.
 */
class AlarmStore(ctx: Context) {
    /**
     * The application context is used so the store does not keep a caller's Activity or Service
     * alive.
     */
    private val prefs: SharedPreferences =
        ctx.applicationContext.getSharedPreferences("dordatix_rental_alarm", Context.MODE_PRIVATE)

    /** Atomic read-modify-write of the whole schedule. Returns the new list. */
    fun update(f: (List<AlarmEntry>) -> List<AlarmEntry>): List<AlarmEntry> = synchronized(LOCK) {
        // The function's return value replaces the whole schedule; if it throws, nothing is
        // written and the stored schedule stays as it was.
        val next = f(entries())
        // commit() is synchronous, so the write finishes before the lock is released and the next
        // update reads it.
        prefs.edit().putString(K_ENTRIES, AlarmEntry.listToJson(next)).commit()
        next
    }

    fun entries(): List<AlarmEntry> = AlarmEntry.listFromJson(prefs.getString(K_ENTRIES, null))

    /** Empties the schedule and forgets the last spoken announcement. */
    fun clearAll() {
        // Goes through update so the emptying is serialized with other schedule edits.
        update { emptyList() }
        lastAnnounced = null
    }

    /**
     * Reads 0 when never written.
     */
    var runningCount: Int
        get() = prefs.getInt(K_RUNNING, 0)
        set(v) { prefs.edit().putInt(K_RUNNING, v).commit() }

    /** Most recent ring (`alarmId`, `scheduledAtMs`, `firedAtMs`), or null if none was recorded. */
    fun lastRing(): JSONObject? =
        prefs.getString(K_LAST_RING, null)?.let { JSONObject(it) }

    /**
     * Only one ring is kept; each call overwrites the previous record.
     */
    fun recordRing(alarmId: String, scheduledAtMs: Long, firedAtMs: Long) {
        val o = JSONObject()
            .put("alarmId", alarmId)
            .put("scheduledAtMs", scheduledAtMs)
            .put("firedAtMs", firedAtMs)
        prefs.edit().putString(K_LAST_RING, o.toString()).commit()
    }

    /** The saved alarm volume and the volume it was raised to, or null when nothing is saved. */
    fun savedVolume(): Pair<Int, Int>? {
        // The contains check lets a saved volume of 0 be told apart from no saved volume at all.
        if (!prefs.contains(K_VOL_SAVED)) return null
        return prefs.getInt(K_VOL_SAVED, 0) to prefs.getInt(K_VOL_RAISED, 0)
    }

    fun saveVolume(saved: Int, raisedTo: Int) {
        prefs.edit()
            .putInt(K_VOL_SAVED, saved)
            .putInt(K_VOL_RAISED, raisedTo)
            .commit()
    }

    /** Drop the saved volume pair. */
    fun clearSavedVolume() {
        // Both keys go in one edit, so savedVolume returns null afterwards.
        prefs.edit().remove(K_VOL_SAVED).remove(K_VOL_RAISED).commit()
    }

    /** The localized wording the native notifications render; defaults apply until first saved. */
    fun saveStrings(s: AlarmStrings) { prefs.edit().putString(K_STRINGS, s.toJson()).commit() }

    fun strings(): AlarmStrings = AlarmStrings.fromJson(prefs.getString(K_STRINGS, null))

    /** Last spoken announcement id. */
    var lastAnnounced: String?
        get() = prefs.getString(K_ANNOUNCED, null)
        set(v) { prefs.edit().putString(K_ANNOUNCED, v).commit() }

    private companion object {
        val LOCK = Any()
        const val K_ENTRIES = "entries"
        const val K_RUNNING = "running"
        const val K_LAST_RING = "lastRing"
        const val K_VOL_SAVED = "volSaved"
        const val K_VOL_RAISED = "volRaised"
        const val K_STRINGS = "strings"
        const val K_ANNOUNCED = "lastAnnounced"
    }
}
