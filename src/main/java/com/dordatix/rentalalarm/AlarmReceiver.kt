/*
 * Takes the ring notification's mute action and mutes that alarm through the engine.
 */
package com.dordatix.rentalalarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Notifications.ACTION_MUTE) return
        val alarmId = intent.getStringExtra(Notifications.EXTRA_ALARM_ID) ?: return
        AlarmEngine.get(context).mute(alarmId)
    }
}
