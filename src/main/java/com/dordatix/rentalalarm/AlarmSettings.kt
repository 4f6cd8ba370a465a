/*
 * The device settings that getState reports.
 */
package com.dordatix.rentalalarm

import android.app.NotificationManager
import android.content.Context

object AlarmSettings {
    /** Whether the user allows this app's notifications. */
    fun notifications(ctx: Context): Boolean =
        ctx.getSystemService(NotificationManager::class.java).areNotificationsEnabled()
}
