package com.example.iptv_client

import android.util.Log

/// Debug-only wedge: blocks its thread for [ms], then logs that the playback
/// thread is free again.
internal class DebugWedgeRelease(private val ms: Long) : Runnable {
    override fun run() {
        try {
            // Blocks whichever thread runs this, so anything queued behind it on that thread waits
            // too.
            Thread.sleep(ms)
        } catch (e: InterruptedException) {
            // An interrupt just ends the wedge early.
        }
        Log.w("TivraMedia3Core", "debug wedge: playback thread free after ${ms}ms")
    }
}
