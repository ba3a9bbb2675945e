package com.example.iptv_client.storage

import android.content.Context
import android.content.SharedPreferences

/**
 * SharedPreferences-backed codec cache.
 *
 * Bounded to [MAX_ENTRIES] total keys via a coarse "if at cap, wipe and reseed"
 * policy instead of LRU bookkeeping.
 */
class PrefsLiveBufferCodecCache(context: Context) : LiveBufferCodecCache {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("live_buffer_codec_cache", Context.MODE_PRIVATE)

    /**
     * The contains check is needed because getBoolean's default of true would look like a stored
     * true.
     */
    override fun getAacBsf(key: String): Boolean? =
        if (prefs.contains(key)) prefs.getBoolean(key, true) else null

    override fun putAacBsf(key: String, aacBsf: Boolean) {
        // Overwriting a present key never wipes; only a new key at 5000 entries clears everything,
        // leaving just that key.
        if (prefs.all.size >= MAX_ENTRIES && !prefs.contains(key)) {
            // Coarse eviction: clear and start fresh.
            prefs.edit().clear().apply()
        }
        prefs.edit().putBoolean(key, aacBsf).apply()
    }

    private companion object {
        const val MAX_ENTRIES = 5000
    }
}
