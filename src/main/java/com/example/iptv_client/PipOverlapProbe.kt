package com.example.iptv_client

/**
 * Decides whether a second, overlapping video decoder session works, from
 * rendered-frame counts sampled over a window.
 *
 * The bias is fail-closed: only positive evidence of frames on the overlay
 * yields SUPPORTED.
 *
 * Pure and Android-free so the counter rules are unit-testable.
 */
object PipOverlapProbe {

    /** How long each sample may wait for frames. */
    const val WINDOW_MS = 3_000L
    const val MAX_ATTEMPTS = 5

    enum class Verdict { SUPPORTED, UNSUPPORTED, INCONCLUSIVE }

    fun decide(
        mainFrames: Int,
        overlayFrames: Int,
        overlayBound: Boolean,
        overlayHasVideo: Boolean,
        overlaySurfaceValid: Boolean,
    ): Verdict {
        // With no main frames or an unbound overlay, the window never exercised two decoders at
        // once, so nothing is concluded.
        if (!overlayBound || mainFrames <= 0) return Verdict.INCONCLUSIVE
        // Overlay frames count only with a valid surface. Frames with an invalid surface fall
        // through to UNSUPPORTED.
        if (overlayFrames > 0 && overlaySurfaceValid) return Verdict.SUPPORTED
        // A valid surface without bound video proves nothing; any other
        // frameless outcome counts as unsupported.
        return if (overlaySurfaceValid && !overlayHasVideo) Verdict.INCONCLUSIVE
        else Verdict.UNSUPPORTED
    }

    /** Frames rendered between two counter reads. If [end] falls below
     *  [start] the counter was reset, so [end] itself is the count since
     *  the reset. */
    fun delta(start: Int, end: Int): Int =
        if (end >= start) end - start else end

    /** The overlay counts as having video only when it was ready at both
     *  ends of the window, buffered some media, and has a video track
     *  selected. */
    fun overlayHasVideo(
        readyAtStart: Boolean,
        readyAtEnd: Boolean,
        bufferedMs: Long,
        videoSelected: Boolean,
    ): Boolean = readyAtStart && readyAtEnd && bufferedMs > 0 && videoSelected
}
