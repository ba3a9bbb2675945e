package com.example.iptv_client

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Build

/**
 * Starts a service with [Context.startForegroundService] on API 26+ and with
 * [Context.startService] below it.
 */
object ForegroundStarter {

    fun start(context: Context, intent: Intent) {
        start(
            sdk = Build.VERSION.SDK_INT,
            startForeground = { context.startForegroundService(intent) },
            startPlain = { context.startService(intent) },
        )
    }

    /**
     * Below API 26 startForegroundService does not exist. The sdk overload lets tests choose the
     * branch without a device.
     */
    @SuppressLint("NewApi") // the API 26 call only runs when sdk >= 26
    internal fun start(sdk: Int, startForeground: () -> Unit, startPlain: () -> Unit) {
        if (sdk >= Build.VERSION_CODES.O) {
            startForeground()
        } else {
            startPlain()
        }
    }
}
