package com.example.iptv_client

/// Passes one line to [Media3PlayerCore.emit] on the main thread.
internal class ReleaseEmitLine(
    private val core: Media3PlayerCore,
    private val line: String,
) : Runnable {
    override fun run() {
        // Posted through the main handler, so emit sees lines in posting order.
        core.emit(line)
    }
}
