/*
 * Builds the app's two notification channels and the ringing and warning notifications posted on
 * them, taking all text from AlarmStrings. ensureChannels should run before posting, since on
 * Android 8.0+ a notification on a channel that does not exist is not shown. Every entry's ring
 * notification uses ID_RING with the entry's alarmId as tag, which lets syncRinging find and
 * cancel the stale ones. Warnings use the same tag under ID_WARN, so the two kinds never replace
 * each other. Both kinds reopen the app through openApp, optionally pointing it at the entry's
 * session.
 */
package com.dordatix.rentalalarm

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat

/**
 * Notifications (channels + builders).
 *
 * Every user-visible string is passed in through [AlarmStrings], so this file
 * holds no language of its own.
 *
 * Two channels:
 *
 *  • [CH_RING]  IMPORTANCE_HIGH, silent, public on the lockscreen. The ringing
 *    notification is a tap target; the sound itself comes from [Ringer].
 *  • [CH_WARN]  IMPORTANCE_DEFAULT, silent. The "launch the app" warning, which
 *    auto-cancels on tap and times out after 60 seconds.
 *
 * Notification actions (ring): "Open app" and, when the entry re-rings,
 * "Mute for X min", sent to [AlarmReceiver] as [ACTION_MUTE].
 */
object Notifications {

    const val CH_RING = "rental_ring"
    const val CH_WARN = "rental_warn"

    /**
     * Shared by all entries; the alarmId tag tells entries apart, so (tag, id) is unique per entry
     * and per kind.
     */
    const val ID_RING = 7400
    const val ID_WARN = 7500

    /**
     * Broadcast action on the mute PendingIntent; EXTRA_ALARM_ID in the same intent names the
     * entry to mute.
     */
    const val ACTION_MUTE = "com.dordatix.rentalalarm.NOTIF_MUTE"
    const val EXTRA_ALARM_ID = "alarmId"
    /**
     * Put on the launch intent only when openApp receives a non-null sessionId.
     */
    const val EXTRA_SESSION_ID = "com.dordatix.rentalalarm.SESSION_ID"

    // Channels no longer created. Creating channels never removes existing ones,
    // so these are deleted explicitly.
    private val RETIRED_CHANNELS = listOf("rental_running", "rental_ring_fallback")

    // Prefer a bundled "notification_icon" drawable; fall back to the app icon.
    private fun icon(ctx: Context): Int =
        ctx.resources.getIdentifier("notification_icon", "drawable", ctx.packageName)
            .takeIf { it != 0 } ?: ctx.applicationInfo.icon

    /**
     * The request code comes from the alarmId hash so entries get separate PendingIntents, because
     * extras alone do not distinguish them; FLAG_UPDATE_CURRENT refreshes the extra on a reused
     * one.
     */
    private fun muteIntent(ctx: Context, alarmId: String): PendingIntent =
        PendingIntent.getBroadcast(
            ctx, alarmId.hashCode(),
            Intent(ctx, AlarmReceiver::class.java).setAction(ACTION_MUTE)
                .putExtra(EXTRA_ALARM_ID, alarmId),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

    /**
     * Looked up again on every call; nothing is cached in this object.
     */
    private fun nm(ctx: Context) =
        ctx.getSystemService(NotificationManager::class.java)

    /** Delete the retired channels and create the ring and warn channels.
     *  Safe to call on every launch. */
    fun ensureChannels(ctx: Context, s: AlarmStrings) {
        // Channels exist only from API 26; below that the builders ignore the channel id.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        RETIRED_CHANNELS.forEach { nm(ctx).deleteNotificationChannel(it) }
        // Re-creating an existing channel updates only its name, not its sound, vibration or
        // importance, so changes to those settings reach only channels that do not yet exist.
        nm(ctx).createNotificationChannels(listOf(
            NotificationChannel(CH_RING, s.channelRing, NotificationManager.IMPORTANCE_HIGH).apply {
                // Silent because Ringer plays the alarm sound itself; a channel sound would play
                // on top of it.
                setSound(null, null)
                enableVibration(false)
                // Public visibility shows the full ring notification on a locked screen.
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            },
            NotificationChannel(CH_WARN, s.channelWarn, NotificationManager.IMPORTANCE_DEFAULT).apply {
                setSound(null, null)
            },
        ))
    }

    /** Open the app: launch intent, optionally carrying a sessionId so the app can
     *  open that exact unit. */
    fun openApp(ctx: Context, sessionId: String?): PendingIntent {
        // requireNotNull throws if the package has no launch activity.
        val intent = requireNotNull(ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)).apply {
            // NEW_TASK is needed to start an activity from a non-activity context; SINGLE_TOP
            // reuses an activity already on top instead of stacking a new one.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            if (sessionId != null) putExtra(EXTRA_SESSION_ID, sessionId)
        }
        // Each session gets its own request code; every call with a null sessionId shares code 0
        // and so one PendingIntent.
        return PendingIntent.getActivity(
            ctx, sessionId?.hashCode() ?: 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /** Ongoing ringing notification for one alarm entry. */
    fun ring(ctx: Context, s: AlarmStrings, e: AlarmEntry): Notification {
        // The body tap and the "Open app" action use the same launch PendingIntent.
        val b = NotificationCompat.Builder(ctx, CH_RING)
            .setSmallIcon(icon(ctx))
            .setContentTitle(AlarmStrings.fill(s.ringTitle, mapOf("unit" to e.unitLabel)))
            .setContentText(s.ringBody)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setOngoing(true)
            .setContentIntent(openApp(ctx, e.sessionId))
            .addAction(0, s.openAction, openApp(ctx, e.sessionId))
        e.reRingEverySec?.let {
            // Re-ring interval rounded up to whole minutes.
            val min = ((it + 59) / 60).toString()
            // For example, 90 seconds gives (90 + 59) / 60 = 2 and 60 gives 1, so the label never
            // understates the interval.
            b.addAction(0, AlarmStrings.fill(s.muteAction, mapOf("min" to min)),
                muteIntent(ctx, e.alarmId))
        }
        return b.build()
    }

    /** Reconcile ring notifications against the ringing entries: any posted ring
     *  notification whose tag (alarmId) is no longer ringing is cancelled, then a
     *  notification is (re)posted for every entry still ringing. */
    fun syncRinging(ctx: Context, s: AlarmStrings, ringing: List<AlarmEntry>) {
        // Cancelling an empty list removes every ring notification.
        val ids = ringing.map { it.alarmId }.toSet()
        // Filtering on ID_RING keeps warning notifications that share the same tag.
        nm(ctx).activeNotifications
            .filter { it.id == ID_RING && it.tag !in ids }
            .forEach { nm(ctx).cancel(it.tag, ID_RING) }
        // Posting with the same tag and id replaces the existing notification, so re-syncing
        // updates entries without duplicating them.
        ringing.forEach { nm(ctx).notify(it.alarmId, ID_RING, ring(ctx, s, it)) }
    }

    /** Low-noise "launch the app now" warning. */
    fun warn(ctx: Context, s: AlarmStrings, e: AlarmEntry) {
        // A new warning for the same alarmId replaces the previous one and leaves its ring
        // notification untouched.
        nm(ctx).notify(
            e.alarmId, ID_WARN,
            NotificationCompat.Builder(ctx, CH_WARN)
                .setSmallIcon(icon(ctx))
                .setContentTitle(AlarmStrings.fill(s.warnTitle, mapOf("unit" to e.unitLabel)))
                .setAutoCancel(true)
                // Auto-dismiss after ~60s; autoCancel clears it as soon as the user
                // taps the notification.
                .setTimeoutAfter(60_000L)
                .setContentIntent(openApp(ctx, e.sessionId))
                .build(),
        )
    }
}
