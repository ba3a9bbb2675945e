package com.example.iptv_client

/// Re-arms playback at the default position after dropped video frames:
/// seeks to the default position and resumes playing. Runs on the main thread.
class DroppedFrameRecovery(private val core: Media3PlayerCore) : Runnable {
    override fun run() {
        core.player.seekToDefaultPosition()
        // Set after the seek so playback resumes even if it was paused.
        core.player.playWhenReady = true
    }
}
