package com.example.iptv_client

import android.content.Context
import android.net.Uri
import android.util.Log

/**
 * Resolves a live-stream URL without a network call.
 *
 * Reads base/user/pass from `FlutterSharedPreferences` and builds the URL
 * directly: `{base}/live/{user}/{pass}/{streamId}.m3u8`.
 *
 * Returns null if any cred is missing or provider type isn't xtream —
 * caller falls back to its URL hint.
 */
internal object LiveUrlResolver {

    private const val PREFS_NAME = "FlutterSharedPreferences"
    private const val TAG = "TivraScheduler"

    fun resolveOrNull(
        ctx: Context,
        channelId: String,
    ): String? {
        val prefs = ctx.getSharedPreferences(
            PREFS_NAME,
            Context.MODE_PRIVATE
        )

        // Flutter's shared_preferences plugin stores its keys with the "flutter." prefix; a
        // missing key reads as null and also takes the fallback.
        val providerType = prefs.getString("flutter.active_provider_type", null)
        if (providerType != "xtream") {
            Log.i(TAG, "LiveUrlResolver: provider type='$providerType' not xtream; using URL hint")
            return null
        }

        val base = prefs.getString("flutter.active_provider_base_url", null)?.trimEnd('/')
        val user = prefs.getString("flutter.active_provider_username", null)
        val pass = prefs.getString("flutter.active_provider_password", null)
        if (base.isNullOrBlank() || user.isNullOrBlank() || pass.isNullOrBlank()) {
            Log.w(TAG, "LiveUrlResolver: missing xtream prefs; using URL hint")
            return null
        }

        // Each credential is one path segment, so characters such as '/', '#' or '%' are escaped.
        return "$base/live/${Uri.encode(user)}/${Uri.encode(pass)}/$channelId.m3u8"
    }
}
