/*
 * Keeps VOD playback progress in a private SharedPreferences file, with one JSON string per entry
 * key, so a new write for the same key replaces the old one. Entry turns itself into that JSON for
 * storage, is rebuilt by fromJson when read back, and can also be flattened to a plain map. drain
 * parses every row, skips unreadable ones with a warning, and then empties the file, while clear
 * removes a single key.
 */
package com.example.iptv_client

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import org.json.JSONObject

/**
 * Disk-first outbox for native-side VOD progress autosaves.
 *
 * Every write overwrites the row stored under the entry's key.
 */
internal class VodProgressJournal(context: Context) {
    data class Entry(
        val key: String,
        val type: String,
        val providerId: String,
        val parentKey: String?,
        val title: String?,
        val url: String?,
        val posMs: Long,
        val durMs: Long,
        val completed: Boolean,
        val ts: Long,
        // The profile that owned this session; null when the stored row has none.
        val profileId: String? = null,
    ) {
        fun toJson(): String = JSONObject().apply {
            // The row carries a format tag of 1, and null fields are stored as JSONObject.NULL so
            // that fromJson's isNull checks turn them back into Kotlin nulls.
            put("v", 1)
            put("key", key)
            put("type", type)
            put("providerId", providerId)
            put("parentKey", parentKey ?: JSONObject.NULL)
            put("title", title ?: JSONObject.NULL)
            put("url", url ?: JSONObject.NULL)
            put("posMs", posMs)
            put("durMs", durMs)
            put("completed", completed)
            put("ts", ts)
            put("profileId", profileId ?: JSONObject.NULL)
        }.toString()

        fun toMap(): Map<String, Any?> = mapOf(
            "key" to key,
            "type" to type,
            "providerId" to providerId,
            "parentKey" to parentKey,
            "title" to title,
            "url" to url,
            "posMs" to posMs,
            "durMs" to durMs,
            "completed" to completed,
            "ts" to ts,
            "profileId" to profileId,
        )

        companion object {
            fun fromJson(raw: String): Entry? {
                return try {
                    val obj = JSONObject(raw)
                    val key = obj.optString("key", "")
                    val type = obj.optString("type", "")
                    // A row without a key or type is rejected, while missing numbers default to 0
                    // and completed defaults to false; for example, {"key":"a","type":"movie"}
                    // loads with posMs 0.
                    if (key.isEmpty() || type.isEmpty()) return null
                    Entry(
                        key = key,
                        type = type,
                        providerId = obj.optString("providerId", ""),
                        parentKey = if (obj.isNull("parentKey")) null else obj.optString("parentKey"),
                        title = if (obj.isNull("title")) null else obj.optString("title"),
                        url = if (obj.isNull("url")) null else obj.optString("url"),
                        posMs = obj.optLong("posMs", 0L),
                        durMs = obj.optLong("durMs", 0L),
                        completed = obj.optBoolean("completed", false),
                        ts = obj.optLong("ts", 0L),
                        profileId = if (obj.isNull("profileId")) null else obj.optString("profileId"),
                    )
                } catch (_: Exception) {
                    // Any parse failure, such as malformed JSON, is reported as null instead of
                    // being thrown.
                    null
                }
            }
        }
    }

    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun record(entry: Entry) {
        prefs.edit().putString(entry.key, entry.toJson()).apply()
    }

    /** Returns every readable stored entry and empties the journal. */
    fun drain(): List<Entry> {
        // When the file is empty, drain returns without making an edit.
        val snapshot = prefs.all
        if (snapshot.isEmpty()) return emptyList()
        val entries = ArrayList<Entry>(snapshot.size)
        for ((key, value) in snapshot) {
            // A value that is not a String counts as corrupt, just like unparseable JSON.
            val entry = (value as? String)?.let { Entry.fromJson(it) }
            if (entry != null) entries.add(entry) else Log.w(TAG, "drain: dropping corrupt row for key=$key")
        }
        // The clear runs after parsing, so corrupt rows are deleted along with the good ones.
        prefs.edit().clear().apply()
        return entries
    }

    fun clear(key: String) {
        prefs.edit().remove(key).apply()
    }

    companion object {
        private const val TAG = "VodProgressJournal"
        const val PREFS = "tivra_vod_progress_journal"
    }
}
