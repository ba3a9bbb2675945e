package com.example.iptv_client

/**
 * Retry delays for a stream that stops mid-recording, with a give-up after a
 * period without progress.
 */
object RecordingRetryPolicy {
    const val GIVE_UP_AFTER_NO_PROGRESS_MS: Long = 30L * 60_000
    private const val BASE_DELAY_MS: Long = 2_000
    private const val MAX_DELAY_MS: Long = 15_000

    /** Delay before recovery [attempt] (1-based), or null once the no-progress
     *  budget is spent. */
    fun nextDelayMs(attempt: Int, lastProgressAtMs: Long, nowMs: Long): Long? {
        // Give-up depends only on time since progress, not on the attempt count.
        if (nowMs - lastProgressAtMs >= GIVE_UP_AFTER_NO_PROGRESS_MS) return null
        // The shift is clamped so the exponential backoff cannot overflow.
        val shift = (attempt - 1).coerceIn(0, 10)
        // Attempts 1, 2 and 3 wait 2, 4 and 8 s; from attempt 4 on the wait is 15 s. Attempt 0 or
        // below counts as the first.
        return (BASE_DELAY_MS shl shift).coerceAtMost(MAX_DELAY_MS)
    }
}
