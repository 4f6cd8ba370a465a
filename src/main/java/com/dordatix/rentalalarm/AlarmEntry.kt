/*
 * One scheduled alarm or warning as AlarmStore keeps it. listToJson writes each entry as a JSON
 * object with every field under its property name, and listFromJson reads the list back; a null
 * field is left out of the object and read back as null.
 */
package com.dordatix.rentalalarm

import org.json.JSONArray
import org.json.JSONObject

/** A rental alarm entry: what rings, when, and what has happened to it since. */
data class AlarmEntry(
    val alarmId: String,
    val sessionId: String,
    val unitLabel: String,
    val kind: String,
    val ringAtMs: Long,
    val reRingEverySec: Int?,
    val announce: String?,
    val sound: String = "alarm",
    val firedAtMs: Long? = null,
    val mutedUntilMs: Long? = null,
) {
    private fun toJson(): JSONObject = JSONObject().apply {
        put("alarmId", alarmId); put("sessionId", sessionId)
        put("unitLabel", unitLabel); put("kind", kind)
        put("ringAtMs", ringAtMs); put("reRingEverySec", reRingEverySec)
        put("announce", announce); put("sound", sound)
        put("firedAtMs", firedAtMs); put("mutedUntilMs", mutedUntilMs)
    }

    companion object {
        fun listToJson(list: List<AlarmEntry>): String =
            JSONArray().apply { list.forEach { put(it.toJson()) } }.toString()

        /** Null or empty input gives an empty list. */
        fun listFromJson(s: String?): List<AlarmEntry> {
            if (s.isNullOrEmpty()) return emptyList()
            val a = JSONArray(s)
            return List(a.length()) { i ->
                val o = a.getJSONObject(i)
                fun long(key: String) = if (o.isNull(key)) null else o.getLong(key)
                AlarmEntry(
                    o.getString("alarmId"), o.getString("sessionId"), o.getString("unitLabel"),
                    o.getString("kind"), o.getLong("ringAtMs"),
                    if (o.isNull("reRingEverySec")) null else o.getInt("reRingEverySec"),
                    if (o.isNull("announce")) null else o.getString("announce"),
                    o.getString("sound"), long("firedAtMs"), long("mutedUntilMs"),
                )
            }
        }
    }
}
