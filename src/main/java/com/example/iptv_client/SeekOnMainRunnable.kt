package com.example.iptv_client

import android.util.Log

/// Seeks the player to [ms] on the main thread.
class SeekOnMainRunnable(
    private val ms: Long,
    private val core: Media3PlayerCore,
) : Runnable {
    override fun run() {
        // Reads the pre-seek position, so this must stay before the seekTo call.
        Log.i("TivraMedia3Core", "seekTo(${ms}ms) [pos was ${core.player.currentPosition}ms]")
        // Tell health supervision about the seek before performing it.
        core.healthMonitor.onSeek(android.os.SystemClock.elapsedRealtime())
        core.player.seekTo(ms)
    }
}
