/*
 * Plays a short hit or miss tone on the notification stream. One lazily created ToneGenerator is
 * reused across calls, and the object's monitor guards it in play and resetForTest.
 */
package com.dordatix.rentalalarm

import android.media.AudioManager
import android.media.ToneGenerator

/**
 * ScanTone — instant local hit/miss feedback for the scan box.
 *
 * Plays a short tone on the notification stream. The generator is created
 * lazily on first use and kept for later plays.
 */
object ScanTone {
    const val HIT = "hit"
    const val MISS = "miss"

    private var gen: ToneGenerator? = null

    @Synchronized
    fun play(kind: String) {
        // Returns for an unknown kind before any generator is created.
        val (tone, dur) = spec(kind) ?: return
        var g = gen
        if (g == null) {
            // If creation fails, nothing is cached, so the next play tries again.
            g = runCatching { ToneGenerator(AudioManager.STREAM_NOTIFICATION, VOLUME) }.getOrNull().also { gen = it }
                ?: return
        }
        // Playback failures are swallowed, so scanning never throws here.
        runCatching { g.startTone(tone, dur) }
    }

    /** Release the generator so tests don't hold one across runs. */
    @Synchronized
    internal fun resetForTest() {
        // After this, the next play builds a fresh generator.
        runCatching { gen?.release() }
        gen = null
    }

    // Tone type and duration in ms for each kind; null for unknown kinds.
    fun spec(kind: String): Pair<Int, Int>? = when (kind) {
        HIT -> ToneGenerator.TONE_PROP_BEEP to 120
        MISS -> ToneGenerator.TONE_PROP_NACK to 300
        else -> null
    }

    private const val VOLUME = 80
}
