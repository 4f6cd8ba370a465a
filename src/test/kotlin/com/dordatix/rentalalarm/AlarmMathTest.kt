/*
 * Checks AlarmMath's rules on small hand-made lists, with times as plain numbers instead of clock
 * readings. Each test feeds lists built by e() to one or two functions and compares ids, times or
 * reasons.
 */
package com.dordatix.rentalalarm

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class AlarmMathTest {
    /**
     * Defaults give an unfired, unmuted alarm ringing at 1000 with no re-ring interval.
     */
    private fun e(id: String, ringAt: Long = 1000, reRing: Int? = null, fired: Long? = null, muted: Long? = null) =
        AlarmEntry(id, "s", "Meja", "alarm", ringAt, reRing, null, firedAtMs = fired, mutedUntilMs = muted)

    @Test fun validateNamesWhatMayNotBeStored() {
        // Any kind passes validation, and 1 s is the smallest re-ring interval allowed.
        assertNull(AlarmMath.validate(e("a").copy(kind = "anything", reRingEverySec = 1)))
        // Blank id (a single space), empty session, ringAt 0 and re-ring 0 must each give a
        // non-empty reason.
        listOf(e(" "), e("a").copy(sessionId = ""), e("a", ringAt = 0), e("a", reRing = 0))
            .forEach { assertEquals(true, AlarmMath.validate(it)?.isNotEmpty()) }
    }

    @Test fun soundsFallBackToAlarm() {
        assertEquals(listOf("beep", null, null), listOf("beep", "horn", null).map { AlarmMath.soundOrNull(it) })
        assertEquals("alarm", AlarmMath.soundOf("horn"))
    }

    @Test fun upsertReplacesInPlaceOrAppendsAndSpendRemoves() {
        val list = listOf(e("a"), e("b"), e("c"))
        assertEquals(listOf("a", "b", "c"), AlarmMath.upsert(list, e("b", ringAt = 5)).map { it.alarmId })
        // The replacement keeps b's place at index 1 and carries its new ringAt of 5.
        assertEquals(5L, AlarmMath.upsert(list, e("b", ringAt = 5))[1].ringAtMs)
        assertEquals(listOf("a", "b", "c", "d"), AlarmMath.upsert(list, e("d")).map { it.alarmId })
        assertEquals(listOf("a", "c"), AlarmMath.spend(list, "b").map { it.alarmId })
    }

    @Test fun dueAtTheRingTimeAndOnlyUntilFired() {
        // At 1000 only now is due: late's 1001 is still ahead, and fired has no next wake.
        // nextWake is min(1001, 1000) = 1000.
        val list = listOf(e("late", ringAt = 1001), e("now", ringAt = 1000), e("fired", ringAt = 10, fired = 20))
        assertEquals(listOf("now"), AlarmMath.due(list, 1000).map { it.alarmId })
        assertEquals(1000L, AlarmMath.nextWake(list))
    }

    @Test fun muteQuietsForTheIntervalAndFiringClearsIt() {
        val list = listOf(e("a", reRing = 90, fired = 1000), e("b", fired = 1000))
        val muted = AlarmMath.mute(list, "a", 2000)
        // Muting at 2000 with a 90 s interval gives 2000 + 90 × 1000 = 92 000.
        assertEquals(92_000L, muted[0].mutedUntilMs)
        assertEquals(list[1], AlarmMath.mute(list, "b", 2000)[1])
        // At 91 999 a is still muted; b has no mute, so its null counts as now and it sounds.
        assertEquals(listOf("b"), AlarmMath.sounding(muted, 91_999).map { it.alarmId })
        assertEquals(listOf("a", "b"), AlarmMath.sounding(muted, 92_000).map { it.alarmId })
        assertEquals(listOf("a", "b"), AlarmMath.ringing(muted).map { it.alarmId })
        // Only mutes strictly later than now count, so at 92 000 none remain.
        assertEquals(92_000L, AlarmMath.nextQuiet(muted, 91_999))
        assertNull(AlarmMath.nextQuiet(muted, 92_000))
        // Firing again clears an earlier mute.
        assertNull(AlarmMath.markFired(muted, "a", 3000)[0].mutedUntilMs)
    }

    @Test fun volumeFloorIsSeventyPercentRoundedUp() {
        // 7 gives 58 / 10 = 5; 15 gives 114 / 10 = 11; 10 gives 79 / 10 = 7, so an exact 70% is
        // not pushed up.
        assertEquals(listOf(5, 11, 7), listOf(7, 15, 10).map { AlarmMath.volumeFloor(it) })
    }

    @Test fun entriesRoundTripThroughJsonWithNulls() {
        val list = listOf(e("a"), e("b", reRing = 60, fired = 5, muted = 6).copy(announce = "x", sound = "beep"))
        assertEquals(list, AlarmEntry.listFromJson(AlarmEntry.listToJson(list)))
        assertEquals(emptyList<AlarmEntry>(), AlarmEntry.listFromJson(null))
        assertEquals(emptyList<AlarmEntry>(), AlarmEntry.listFromJson(""))
    }
}
