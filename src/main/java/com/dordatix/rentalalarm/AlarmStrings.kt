/*
 * Holds the notification and speech wording as a data class whose defaults apply until a saved set
 * exists. toJson writes each field under its property name; fromJson reads the object back into a
 * map and fromMap rebuilds the class key by key, so a stored set that lacks some keys or holds
 * non-string values still gives a complete instance. fill substitutes the brace tokens that
 * templates such as ringTitle contain.
 */
package com.dordatix.rentalalarm

import org.json.JSONObject

/**
 * Localized wording for the native notifications, persisted so notifications can be
 * composed without JS. Keys that are missing fall back to the defaults below.
 * Message bodies carry `{placeholder}` tokens filled by [fill].
 */
data class AlarmStrings(
    val runningTitle: String = "{n} unit berjalan",
    val pendingTitle: String = "Alarm sewa aktif",
    val runningBody: String = "Ketuk untuk membuka kasir",
    val ringTitle: String = "Waktu habis: {unit}",
    val ringBody: String = "Buka kasir dan pilih tindakan",
    val warnTitle: String = "{unit} hampir habis",
    val openAction: String = "Buka meja",
    val muteAction: String = "Senyapkan {min} mnt",
    val channelRunning: String = "Sesi sewa berjalan",
    val channelRing: String = "Alarm waktu habis",
    val channelWarn: String = "Peringatan hampir habis",
    // BCP-47 language tag for the text-to-speech voice.
    val ttsLocale: String = "id-ID",
) {
    /**
     * These key names must match the ones fromMap reads, or a round trip falls back to the default
     * for that field.
     */
    fun toJson(): String = JSONObject().apply {
        put("runningTitle", runningTitle); put("pendingTitle", pendingTitle)
        put("runningBody", runningBody); put("ringTitle", ringTitle)
        put("ringBody", ringBody); put("warnTitle", warnTitle)
        put("openAction", openAction); put("muteAction", muteAction)
        put("channelRunning", channelRunning); put("channelRing", channelRing)
        put("channelWarn", channelWarn); put("ttsLocale", ttsLocale)
    }.toString()

    /**
     * Example for fill: fill("Senyapkan {min} mnt", mapOf("min" to "5")) gives "Senyapkan 5 mnt".
     * Tokens without an entry stay as written, and since replacements run in map order, a value
     * containing a later key's token is replaced too.
     */
    companion object {
        /** Builds a set from [m], using the default for every key that is missing or not a string. */
        fun fromMap(m: Map<String, Any?>): AlarmStrings {
            // Used only as the source of default values.
            val d = AlarmStrings()
            // A number, boolean or JSONObject.NULL under the key fails the cast and yields the
            // default.
            fun s(key: String, def: String) = m[key] as? String ?: def
            return AlarmStrings(
                runningTitle = s("runningTitle", d.runningTitle),
                pendingTitle = s("pendingTitle", d.pendingTitle),
                runningBody = s("runningBody", d.runningBody),
                ringTitle = s("ringTitle", d.ringTitle),
                ringBody = s("ringBody", d.ringBody),
                warnTitle = s("warnTitle", d.warnTitle),
                openAction = s("openAction", d.openAction),
                muteAction = s("muteAction", d.muteAction),
                channelRunning = s("channelRunning", d.channelRunning),
                channelRing = s("channelRing", d.channelRing),
                channelWarn = s("channelWarn", d.channelWarn),
                ttsLocale = s("ttsLocale", d.ttsLocale),
            )
        }

        /** Parse a persisted JSON set, defaulting every missing or non-string key. */
        fun fromJson(s: String?): AlarmStrings {
            // Null or empty input returns the defaults without parsing.
            if (s.isNullOrEmpty()) return AlarmStrings()
            // Malformed JSON throws JSONException here; it is not caught.
            val o = JSONObject(s)
            // Copies every key with its raw value; keys fromMap does not read are ignored.
            return fromMap(buildMap { o.keys().asSequence().forEach { put(it, o.opt(it)) } })
        }

        /** Substitute `{key}` tokens in [template] from [vars]. */
        fun fill(template: String, vars: Map<String, String>): String = vars.entries.fold(template) { acc, (k, v) ->
            acc.replace("{$k}", v)
        }
    }
}
