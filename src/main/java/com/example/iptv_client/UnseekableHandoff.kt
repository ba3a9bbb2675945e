package com.example.iptv_client

import kotlin.math.abs

/**
 * Hand-off policy for streams that cannot seek: instead of seeking into
 * nothing, playback is handed off.
 *
 * Factored as pure decisions so the rules are unit-testable without an
 * emulator.
 */
object UnseekableHandoff {
    /** Error code reported for an unseekable stream. */
    const val ERROR_CODE = "unseekable"

    /** Seeks that land within this of the current position are ignored. */
    const val SEEK_NOOP_TOLERANCE_MS: Long = 1_000L

    /** Resume positions at or above this hand off at ready. */
    const val RESUME_HANDOFF_MIN_MS: Long = 10_000L

    /**
     * At a seek: hand off when the engine is known-unseekable and the
     * target actually moves the playhead.
     */
    fun shouldHandOffOnSeek(unseekable: Boolean, targetMs: Long, currentMs: Long): Boolean =
        unseekable && abs(targetMs - currentMs) > SEEK_NOOP_TOLERANCE_MS

    /**
     * A window that cannot seek but measures a real length is unseekable,
     * while a live edge (duration 0) stays excluded.
     */
    fun isUnseekable(isSeekable: Boolean, durationMs: Long): Boolean =
        !isSeekable && durationMs > 0L

    /**
     * At ready: hand off an unseekable stream whose resume position is at
     * least [RESUME_HANDOFF_MIN_MS].
     */
    fun shouldHandOffAtReady(unseekable: Boolean, resumeMs: Long): Boolean =
        unseekable && resumeMs >= RESUME_HANDOFF_MIN_MS
}
