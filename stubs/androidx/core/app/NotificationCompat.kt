/*
 * Stand-in for androidx.core's NotificationCompat, which no registry reached here serves: the
 * builder members the module calls, handed on to android.app.Notification.Builder on the same
 * channel.
 */
package androidx.core.app

import android.app.Notification
import android.app.PendingIntent
import android.content.Context

/**
 * Passes each builder call straight to a platform Notification.Builder, which needs API 26;
 * androidx's NotificationCompat also builds on older Android versions, where it drops the channel.
 */
@Suppress("DEPRECATION")
object NotificationCompat {
    const val CATEGORY_ALARM = Notification.CATEGORY_ALARM
    const val PRIORITY_MAX = Notification.PRIORITY_MAX

    class Builder(ctx: Context, channelId: String) {
        private val b = Notification.Builder(ctx, channelId)

        fun setSmallIcon(icon: Int) = apply { b.setSmallIcon(icon) }
        fun setContentTitle(title: CharSequence) = apply { b.setContentTitle(title) }
        fun setContentText(text: CharSequence) = apply { b.setContentText(text) }
        fun setCategory(category: String) = apply { b.setCategory(category) }
        fun setPriority(priority: Int) = apply { b.setPriority(priority) }
        fun setOngoing(ongoing: Boolean) = apply { b.setOngoing(ongoing) }
        fun setAutoCancel(autoCancel: Boolean) = apply { b.setAutoCancel(autoCancel) }
        fun setTimeoutAfter(ms: Long) = apply { b.setTimeoutAfter(ms) }
        fun setContentIntent(intent: PendingIntent) = apply { b.setContentIntent(intent) }
        fun addAction(icon: Int, title: CharSequence, intent: PendingIntent) =
            apply { b.addAction(icon, title, intent) }
        fun build(): Notification = b.build()
    }
}
