package com.example.iptv_client

/// Facade onto a Media3 player core, so call sites depend on this interface
/// rather than on the concrete engine class.
interface Media3Handle {

    // --- playback ---------------------------------------------------------

    fun setUrl(url: String, formatHint: String?, startPositionMs: Long)

    fun play()

    fun pause()

    fun stop()

    fun isPlaying(): Boolean

    fun seekTo(ms: Long)

    /// Jump to the live edge.
    fun seekToLive()

    /**
     * No range is enforced here; SetVolumeOnMainRunnable clamps to 0f..1f when it applies the
     * value.
     */
    fun setVolume(volume: Float)

    /// Current volume.
    fun volume(): Float

    /**
     * Milliseconds, the same unit as seekTo and startPositionMs.
     */
    fun positionMs(): Long

    /// Track duration in ms.
    fun durationMs(): Long

    /// Human-readable stream summary for logs/overlays.
    fun streamInfo(): String?

    /// Tear down the current source.
    fun dispose()

    // --- tracks / audio ---------------------------------------------------

    /// Selectable subtitle tracks.
    fun textTracks(): List<Media3PlayerCore.TrackInfo>

    /// Select a subtitle track by (group, track) indices.
    fun setTextTrack(groupIndex: Int, trackIndex: Int)

    /// Turn subtitles off.
    fun disableTextTracks()

    /// Disable audio tracks.
    fun disableAudioTracks()

    // --- diagnostics ------------------------------------------------------

    fun debugWedgeIfRequested(where: String) {}

    // --- health (silent-stall supervision) --------------------------------

    /// Resume step requested by health supervision; no-op by default.
    fun healthResume(stepNumber: Int, freezeAgeMs: Long) {}

    /// Probe [twinUrl] and report the outcome via [onResult] as a map with an
    /// `outcome` key.
    ///
    /// The default reports `unsupported` inline.
    fun raceTwin(twinUrl: String, twinFormatHint: String?, onResult: (Map<String, Any?>) -> Unit) {
        // Runs inline, before raceTwin returns, so a caller must not assume onResult fires later
        // or on another thread.
        onResult(
            mapOf(
                "outcome" to "unsupported",
            ),
        )
    }
}
