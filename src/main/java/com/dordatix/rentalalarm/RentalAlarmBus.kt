/*
 * Forwards alarm events to one optional in-process callback, dropping them when none is set.
 */
package com.dordatix.rentalalarm

/**
 * Process-static, RAM-only bridge from the alarm machinery to whoever is
 * listening in-process. [listener] is null when there is nobody to tell, in
 * which case [emit] does nothing.
 */
internal object RentalAlarmBus {
    /**
     * Volatile, so a listener set on one thread is seen by emit on another.
     */
    @Volatile
    var listener: ((name: String, alarmId: String?, sessionId: String) -> Unit)? = null

    fun emit(name: String, alarmId: String?, sessionId: String) {
        listener?.invoke(name, alarmId, sessionId)
    }
}
