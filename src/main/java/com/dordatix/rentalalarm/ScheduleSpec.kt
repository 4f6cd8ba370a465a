/*
 * The alarm spec that JavaScript passes to schedule. The host fills each @Field from the
 * JavaScript object; a key that is missing keeps the default below.
 */
package com.dordatix.rentalalarm

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

class ScheduleSpec : Record {
    @Field val alarmId: String = ""
    @Field val sessionId: String = ""
    @Field val unitLabel: String = ""
    @Field val kind: String = ""
    /** A JavaScript number, so a Double. */
    @Field val ringAtMs: Double = 0.0
    @Field val reRingEverySec: Int? = null
    @Field val announce: String? = null
    @Field val sound: String? = null
}
