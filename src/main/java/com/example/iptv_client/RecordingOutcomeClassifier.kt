package com.example.iptv_client

/**
 * Maps a session's outcome to a verdict: failed, completed or partial, with a
 * reason for the non-completed cases.
 */
object RecordingOutcomeClassifier {
    /** A session with no more than this on disk recorded nothing usable. */
    const val MIN_SUCCESS_BYTES = 64L * 1024L

    fun classify(o: RecordingOutcome): Verdict {
        // At or below 64 KiB the session counts as failed whoever stopped it. A storage failure
        // outranks a provider refusal.
        if (o.bytes <= MIN_SUCCESS_BYTES) {
            val why = when {
                o.stoppedBy == "storage_failed" -> "storage_failed"
                o.lastRefusal != null -> "provider_refused"
                else -> "ffmpeg_no_output"
            }
            return Verdict("failed", why)
        }
        // A user stop with usable bytes is completed even if it fell short of the window.
        if (o.stoppedBy == "user") return Verdict("completed", null)
        // Time slack for a clean finish: 5% of the window, at least 60 s.
        val clean = !o.gaveUp && o.recordedMs >= o.windowMs - maxOf(60_000L, o.windowMs / 20)
        if (clean) return Verdict("completed", null)
        // Order sets precedence when several causes apply.
        val why = when {
            o.stoppedBy == "storage_failed" -> "storage_failed"
            o.lastRefusal != null -> "provider_refused"
            o.gaveUp -> "gave_up"
            o.stoppedBy == "service_destroyed" -> "interrupted"
            else -> "stream_lost"
        }
        return Verdict("partial", detail(o.recordedMs, o.windowMs, why))
    }

    fun detail(recordedMs: Long, windowMs: Long, why: String): String {
        // Integer division truncates, so 1,999 ms reports as 1 s.
        fun sec(ms: Long) = ms / 1000
        return "recorded_sec=${sec(recordedMs)};window_sec=${sec(windowMs)};why=$why"
    }
}
