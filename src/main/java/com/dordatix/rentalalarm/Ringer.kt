/*
 * Plays the looping alarm sound, sound previews and a one-shot chime, with vibration. loop and
 * preview both call raiseVolume, which records the user's level once in AlarmStore. stop and
 * stopPreview call restoreVolume, and stopPreview holds off while a loop still owns the stream.
 * Beep repetition runs on the main looper. All other state lives in plain instance fields.
 */
package com.dordatix.rentalalarm

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.media.ToneGenerator
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.VibrationAttributes
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.provider.Settings

/**
 * Ringer — the phone-sound core: an idempotent ring loop with vibration, sound
 * previews, and a short chime. While sounding it raises the alarm stream to a
 * volume floor and restores the user's level afterwards.
 */
class Ringer(private val ctx: Context, private val store: AlarmStore = AlarmStore(ctx)) {
    private val audio = ctx.getSystemService(AudioManager::class.java)
    /**
     * Shared by every MediaPlayer and by vibration below API 33, so all of them are routed as
     * alarm usage.
     */
    private val attrs = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_ALARM)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build()
    /**
     * Main-looper handler, so every beep after the first runs on the main thread, whatever thread
     * called loop.
     */
    private val main = Handler(Looper.getMainLooper())

    private var player: MediaPlayer? = null
    private var tone: ToneGenerator? = null
    // Plays one beep and re-schedules itself every second until removed in stop().
    private val beepAgain = object : Runnable {
        override fun run() {
            // If the generator failed to build, the tone is skipped but the cycle keeps
            // rescheduling until stop.
            try { tone?.startTone(ToneGenerator.TONE_PROP_BEEP2, 600) } catch (_: Throwable) {}
            main.postDelayed(this, 1000)
        }
    }
    /**
     * Guards loop against re-entry; cleared only by stop.
     */
    private var looping = false
    var currentSound: String? = null
        private set

    val isLooping: Boolean get() = looping

    /**
     * The one-shot player is not kept in a field and releases itself on completion, so stop does
     * not touch it.
     */
    fun chime() {
        try { start(soundUri(RingtoneManager.TYPE_NOTIFICATION), false) } catch (_: Throwable) {}
        @Suppress("DEPRECATION")
        vibrate(longArrayOf(0, 300), -1)
    }

    // Loops the resolved sound until stopped.
    fun loop(sound: String = "alarm") {
        if (isLooping) return
        // Set before stopPreview so that call does not restore the volume that raiseVolume is
        // about to reuse.
        looping = true
        stopPreview()
        // The resolved name picks the branch below; anything other than "beep" or "bell" plays the
        // alarm sound.
        val resolved = AlarmMath.soundOf(sound)
        currentSound = resolved
        raiseVolume()
        when (resolved) {
            "beep" -> {
                tone = try { ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME) } catch (_: Throwable) { null }
                // A direct call plays the first beep at once and schedules the next one a second
                // later.
                beepAgain.run()
            }
            "bell" -> {
                // Falls back to the system default URI; if both fail the player stays null and
                // only the vibration runs.
                player = try { start(soundUri(RingtoneManager.TYPE_NOTIFICATION), true) }
                    catch (_: Throwable) { try { start(Settings.System.DEFAULT_NOTIFICATION_URI, true) } catch (_: Throwable) { null } }
            }
            else -> {
                player = try { start(soundUri(RingtoneManager.TYPE_ALARM), true) }
                    catch (_: Throwable) { try { start(Settings.System.DEFAULT_ALARM_ALERT_URI, true) } catch (_: Throwable) { null } }
            }
        }
        // Pattern: no delay, 800 ms on, 600 ms off; repeat index 0 repeats it every 1.4 s until
        // stop cancels it.
        @Suppress("DEPRECATION")
        vibrate(longArrayOf(0, 800, 600), 0)
    }

    // Plays a sound for preview on the same stream and volume floor as loop(),
    // without vibration and without the fallback URIs.
    fun preview(sound: String) {
        // Stops any earlier preview first, so at most one preview plays at a time.
        stopPreview()
        // A non-null previewSound is what tells stopPreview a preview ran.
        previewSound = AlarmMath.soundOf(sound)
        raiseVolume()
        // The beep preview is a single 2000 ms tone; the other sounds loop until stopPreview.
        when (AlarmMath.soundOf(sound)) {
            "beep" -> previewTone = runCatching { ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME) }.getOrNull()
                ?.also { g -> try { g.startTone(ToneGenerator.TONE_PROP_BEEP2, 2000) } catch (_: Throwable) {} }
            "bell" -> previewPlayer = try { start(soundUri(RingtoneManager.TYPE_NOTIFICATION), true) } catch (_: Throwable) { null }
            else -> previewPlayer = try { start(soundUri(RingtoneManager.TYPE_ALARM), true) } catch (_: Throwable) { null }
        }
    }

    // Raise the ALARM stream to the volume floor so the ring is actually audible.
    // Only ever raises, never lowers, and the pre-raise level is persisted once
    // so it can be restored afterwards.
    fun raiseVolume() {
        val max = audio.getStreamMaxVolume(AudioManager.STREAM_ALARM)
        val floor = AlarmMath.volumeFloor(max)
        val cur = audio.getStreamVolume(AudioManager.STREAM_ALARM)
        if (cur >= floor) return
        // Example: the user is at 1 and the floor is 5, so (1, 5) is saved and the level set to 5;
        // a later call sees 5 ≥ 5 and returns at once.
        if (store.savedVolume() == null) store.saveVolume(cur, floor) // keep the FIRST pre-raise level
        // A failed set is ignored; the saved pair stays, and restoreVolume still clears it.
        try { audio.setStreamVolume(AudioManager.STREAM_ALARM, floor, 0) } catch (_: Throwable) {}
    }

    // Restore the ALARM stream only if it still sits at the raised value. If the
    // user changed the volume meanwhile, leave their choice, but clear the marker
    // so stale state can't misfire later.
    fun restoreVolume() {
        // Nothing saved means nothing was raised, so there is nothing to undo.
        val (pre, raised) = store.savedVolume() ?: return
        val cur = runCatching { audio.getStreamVolume(AudioManager.STREAM_ALARM) }.getOrNull()
        // With (1, 5) saved, a current level of 5 goes back to 1, while a level the user moved to
        // 3 stays at 3; an unreadable level is left alone.
        if (cur != null && cur == raised) {
            try { audio.setStreamVolume(AudioManager.STREAM_ALARM, pre, 0) } catch (_: Throwable) {}
        }
        store.clearSavedVolume()
    }

    /**
     * Every release is null-guarded, so this can be called when nothing is playing.
     */
    fun stop() {
        looping = false; currentSound = null
        val p = player; if (p != null) { try { p.stop() } catch (_: Throwable) {}; p.release() }
        player = null
        // Removes the pending beep before the generator is released.
        main.removeCallbacks(beepAgain)
        val t = tone; if (t != null) { try { t.stopTone() } catch (_: Throwable) {}; t.release() }
        tone = null
        // Cancels any vibration on the device vibrator, including a chime's.
        vibrator().cancel()
        restoreVolume()
    }

    private fun vibrate(pattern: LongArray, repeat: Int) {
        // Below API 26 the legacy pattern call is used; repeat -1 plays once and 0 loops from the
        // start.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            @Suppress("DEPRECATION")
            return vibrator().vibrate(pattern, repeat)
        }
        val effect = VibrationEffect.createWaveform(pattern, repeat)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // API 33+: pass an explicit alarm usage for the vibration.
            vibrator().vibrate(effect, VibrationAttributes.createForUsage(VibrationAttributes.USAGE_ALARM))
        } else {
            // API 26 to 32 take the alarm usage from the shared AudioAttributes.
            vibrator().vibrate(effect, attrs)
        }
    }
    private fun vibrator(): Vibrator =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            ctx.getSystemService(VibratorManager::class.java).defaultVibrator
        else ctx.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

    private var previewPlayer: MediaPlayer? = null
    private var previewTone: ToneGenerator? = null
    var previewSound: String? = null
        private set

    fun stopPreview() {
        // Read before clearing, because the restore decision depends on it.
        val wasPreviewing = previewSound != null
        previewSound = null
        // Restore the volume only when no ring loop still owns the stream.
        if (wasPreviewing && !looping) restoreVolume()
        // Each preview resource is stopped, released and nulled, so repeated calls do nothing.
        previewPlayer?.let { try { it.stop() } catch (_: Throwable) {}; it.release() }
        previewPlayer = null
        previewTone?.let { try { it.stopTone() } catch (_: Throwable) {}; it.release() }
        previewTone = null
    }

    /** The device's actual default sound of [type], then the default alarm sound,
     *  then the default ringtone. */
    private fun soundUri(type: Int): Uri =
        RingtoneManager.getActualDefaultRingtoneUri(ctx, type)
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)

    /**
     * prepare is synchronous and throws on an unplayable URI; the player is then released and the
     * exception passed on, and every caller catches it.
     */
    private fun start(uri: Uri, indefinite: Boolean): MediaPlayer {
        val mp = MediaPlayer()
        try {
            mp.setAudioAttributes(attrs)
            mp.setDataSource(ctx, uri)
            mp.isLooping = indefinite
            // A looping player holds a partial wake lock so the CPU keeps running while it plays; a
            // one-shot player releases itself when it finishes.
            if (indefinite) mp.setWakeMode(ctx, PowerManager.PARTIAL_WAKE_LOCK)
            else mp.setOnCompletionListener { it.release() }
            mp.prepare(); mp.start()
        } catch (e: Throwable) { mp.release(); throw e }
        return mp
    }
}
