/*
 * Plays spoken announcements through one TextToSpeech engine with alarm usage, so speech plays on
 * the alarm stream. speak builds a closure that runs at once if the engine is ready; otherwise it
 * is parked in pending by alarm id, so a newer request for the same alarm replaces an older one,
 * and the init callback runs the backlog in insertion order. The closure stores done in callbacks
 * under the alarm id, which is also the utterance id, and the progress listener removes and runs
 * it on finish, error or stop.
 */
package com.dordatix.rentalalarm

import android.content.Context
import android.media.AudioAttributes
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener

import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * Speaks announcements through [TextToSpeech] on the alarm audio stream. Requests made
 * before the engine has initialized are parked and replayed once it is ready; each
 * utterance uses the alarm id as its utterance id so its completion callback can be found.
 */
class Announcer(ctx: Context, private val store: AlarmStore) {
    /**
     * Stays false if initialization fails, after which every request calls done immediately.
     */
    private var ready = false
    private val pending = LinkedHashMap<String, () -> Unit>() // alarm id → request; replayed on init
    private val callbacks = ConcurrentHashMap<String, () -> Unit>() // utterance id → done
    private val tts = TextToSpeech(ctx.applicationContext) { status ->
        ready = status == TextToSpeech.SUCCESS
        // A snapshot is taken before clearing; ready is already set, so each parked closure goes
        // straight to speaking or to done.
        val backlog = pending.values.toList()
        pending.clear()
        backlog.forEach { it() }
    }

    private val utteranceListener = object : UtteranceProgressListener() {
        override fun onStart(id: String) {}
        override fun onDone(id: String) {
            // Written before done runs, and only on success; onError leaves it unchanged.
            store.lastAnnounced = id
            callbacks.remove(id)?.invoke()
        }
        @Deprecated("Deprecated in Java")
        override fun onError(id: String) {
            callbacks.remove(id)?.invoke()
        }
        // A flushed or stopped utterance reports only onStop, so its done runs here.
        override fun onStop(id: String, interrupted: Boolean) {
            callbacks.remove(id)?.invoke()
        }
    }

    init {
        tts.setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build(),
        )
        tts.setOnUtteranceProgressListener(utteranceListener)
    }

    /** Forget any parked request and completion callback for [alarmId]. */
    fun drop(alarmId: String) {
        // Removing the callback means done never runs for an utterance already speaking; the
        // speech itself is not stopped.
        pending.remove(alarmId)
        callbacks.remove(alarmId)
    }

    /** Release the engine. */
    fun shutdown() = tts.shutdown()

    /**
     * Speak [text] in [locale] (a BCP-47 tag), then call [done] once the utterance has finished
     * or failed. If the engine is not ready or the language is unavailable, [done] is called
     * right away.
     */
    fun speak(alarmId: String, text: String, locale: String, done: () -> Unit) {
        val go: () -> Unit = {
            if (!ready) {
                done()
            } else if (tts.setLanguage(Locale.forLanguageTag(locale)) < 0) {
                done()
            } else {
                callbacks[alarmId] = done
                // QUEUE_FLUSH discards whatever the engine is speaking or has queued, so the
                // newest announcement starts at once; each discarded utterance reports onStop.
                tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, alarmId)
            }
        }
        // ready is checked again inside go because parked closures run later from the init
        // callback.
        if (ready) go() else pending[alarmId] = go
    }
}
