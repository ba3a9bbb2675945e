package com.example.iptv_client

/// Wraps [block] as a `Runnable` so it can be posted to the main thread.
class MainThreadBlock(private val block: () -> Unit) : Runnable {
    override fun run() {
        // Anything block throws propagates to the thread running this Runnable.
        block()
    }
}
