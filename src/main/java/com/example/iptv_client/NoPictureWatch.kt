package com.example.iptv_client

/**
 * Detects playback that looks fine to ExoPlayer (advancing position and
 * keeping itself loaded) but has NO DECODED PICTURE.
 *
 * Detection: the DecoderCounters "rendered video frames" counter. A frozen
 * frame count while the playhead advances, or while a healthy buffer sits
 * unplayed, counts as a picture freeze. The first freeze asks for a decoder
 * reset, the next one for a full rebuild.
 *
 * Pure state machine — no Android types — so it is unit-testable.
 */
class NoPictureWatch {

    /** What this tick asks the owner to do. */
    enum class Action { NONE, RESET_DECODER, REBUILD }

    /** Everything the watch needs to know about one tick. */
    data class Sample(
        val nowMs: Long,
        /** An intentional playback session is live. */
        val intended: Boolean,
        /** The player is in the ready state. */
        val ready: Boolean,
        val positionMs: Long,
        /** DecoderCounters rendered-frame count; -1 = counters unavailable. */
        val renderedFrames: Int,
        /** A video track is currently selected. */
        val videoSelected: Boolean,
        /** The surface this watch arms on is still attached. */
        val surfaceAttached: Boolean,
        /** Buffered-ahead depth at the playhead, ms. */
        val bufferedAheadMs: Long,
    )

    /**
     * Last rendered-frame count seen; frameAtMs and posAtFrame record the clock and playhead when
     * it last changed. posAtFrame of -1 means the next judged tick supplies the position.
     */
    private var frameAnchor = 0
    private var frameAtMs = 0L
    private var posAtFrame = 0L
    /**
     * 0 = nothing tried, 1 = decoder reset asked, 2 = rebuild asked. Only a rising frame count or
     * onOpen returns it to 0.
     */
    private var stage = 0

    /** Playback (re)opened: re-arm from this moment. */
    fun onOpen(nowMs: Long) {
        stage = 0
        frameAnchor = 0
        frameAtMs = nowMs
        // The open may start at a resume point, so the first judged tick supplies the position.
        posAtFrame = -1
    }

    /** Seek or pause→play: the position jump / load gap must not count as
     *  an advanced-but-frozen frame on the first tick. */
    fun onSeek(nowMs: Long) {
        frameAtMs = nowMs
        // With -1, the next armed tick adopts its own position, so posDelta starts at zero rather
        // than spanning the seek.
        posAtFrame = -1
    }

    fun tick(s: Sample): Action {
        val armed = s.intended && s.videoSelected && s.surfaceAttached &&
            s.renderedFrames >= 0
        if (!armed) {
            // Not judging this tick. Keep the baselines FRESH so the first
            // judged tick measures from this instant, not from stale data.
            frameAtMs = s.nowMs
            posAtFrame = s.positionMs
            // -1 means counters are unavailable, so the anchor keeps its last real value.
            if (s.renderedFrames >= 0) frameAnchor = s.renderedFrames
            return Action.NONE
        }
        if (posAtFrame < 0) posAtFrame = s.positionMs
        if (s.renderedFrames != frameAnchor) {
            // Frames moved. Forward progress clears escalation history;
            // a counter drop only re-anchors.
            if (s.renderedFrames > frameAnchor) stage = 0
            frameAnchor = s.renderedFrames
            frameAtMs = s.nowMs
            posAtFrame = s.positionMs
            return Action.NONE
        }
        // Example: frames stuck at 500 since t=10000 with the position at 20000; at t=13000 the
        // position is 22600, so frozenMs is 3000, posDelta is 2600, and the tick fires.
        val frozenMs = s.nowMs - frameAtMs
        val posDelta = s.positionMs - posAtFrame
        // Ready: position moved ≥2.5s while the frame count didn't.
        val vodFrozen = s.ready && frozenMs >= FROZEN_MS &&
            posDelta >= FROZEN_ADVANCE_MS
        // Not ready: frames stuck for a while although a healthy buffer
        // is banked ahead of the playhead.
        val liveNeverRendered = !s.ready &&
            frozenMs >= NEVER_RENDERS_MS &&
            s.bufferedAheadMs >= DATA_AHEAD_MS
        if (!vodFrozen && !liveNeverRendered) return Action.NONE
        // Restarting the baselines means each escalation needs a full new freeze window, so
        // REBUILD comes at least 3s after RESET_DECODER.
        frameAtMs = s.nowMs
        posAtFrame = s.positionMs
        return when (stage) {
            0 -> {
                stage = 1
                Action.RESET_DECODER
            }
            1 -> {
                stage = 2
                Action.REBUILD
            }
            else -> Action.NONE // rebuild already tried
        }
    }

    companion object {
        const val FROZEN_MS = 3_000L
        const val FROZEN_ADVANCE_MS = 2_500L
        const val NEVER_RENDERS_MS = 4_000L
        const val DATA_AHEAD_MS = 2_000L
    }
}
