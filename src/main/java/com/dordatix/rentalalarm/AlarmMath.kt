/*
 * The rules of the alarm schedule as pure functions over the list of entries: which sounds exist,
 * which specs may be stored, how entries are replaced, fired, muted and removed, and when the
 * engine must wake next. Every function returns a new list and leaves its input as it was.
 */
package com.dordatix.rentalalarm

object AlarmMath {
    private val SOUNDS = setOf("alarm", "beep", "bell")

    /** The sound when it is one of the known ones, else null. */
    fun soundOrNull(sound: String?): String? = sound?.takeIf { it in SOUNDS }

    fun soundOf(sound: String?): String = soundOrNull(sound) ?: "alarm"

    /** Null when the entry may be stored, else why not. */
    fun validate(e: AlarmEntry): String? = when {
        e.alarmId.isBlank() -> "alarmId is blank"
        e.sessionId.isBlank() -> "sessionId is blank"
        e.ringAtMs <= 0 -> "ringAtMs is not above 0"
        e.reRingEverySec != null && e.reRingEverySec <= 0 -> "reRingEverySec is not above 0"
        else -> null
    }

    /** Replaces the entry with the same alarmId where it stands, else appends [e]. */
    fun upsert(list: List<AlarmEntry>, e: AlarmEntry): List<AlarmEntry> =
        if (list.any { it.alarmId == e.alarmId }) list.map { if (it.alarmId == e.alarmId) e else it }
        else list + e

    fun spend(list: List<AlarmEntry>, alarmId: String): List<AlarmEntry> =
        list.filter { it.alarmId != alarmId }

    fun markFired(list: List<AlarmEntry>, alarmId: String, now: Long): List<AlarmEntry> =
        list.map { if (it.alarmId == alarmId) it.copy(firedAtMs = now, mutedUntilMs = null) else it }

    /** Quiets the entry for its re-ring interval; an entry without one stays as it is. */
    fun mute(list: List<AlarmEntry>, alarmId: String, now: Long): List<AlarmEntry> = list.map {
        val sec = it.reRingEverySec
        if (it.alarmId == alarmId && sec != null) it.copy(mutedUntilMs = now + sec * 1000L) else it
    }

    /** When the entry rings: its ringAtMs until it has fired, then never. */
    fun nextWakeMs(e: AlarmEntry): Long? = if (e.firedAtMs == null) e.ringAtMs else null

    fun nextWake(list: List<AlarmEntry>): Long? = list.mapNotNull { nextWakeMs(it) }.minOrNull()

    fun due(list: List<AlarmEntry>, now: Long): List<AlarmEntry> =
        list.filter { e -> nextWakeMs(e)?.let { it <= now } == true }

    fun ringing(list: List<AlarmEntry>): List<AlarmEntry> = list.filter { it.firedAtMs != null }

    /** The ringing entries that are not muted at [now]. */
    fun sounding(list: List<AlarmEntry>, now: Long): List<AlarmEntry> =
        ringing(list).filter { (it.mutedUntilMs ?: now) <= now }

    /** When the earliest muted alarm sounds again, or null when none is muted. */
    fun nextQuiet(list: List<AlarmEntry>, now: Long): Long? =
        list.mapNotNull { it.mutedUntilMs }.filter { it > now }.minOrNull()

    /** About 70% of [max], rounded up. */
    fun volumeFloor(max: Int): Int = (max * 7 + 9) / 10
}
