package com.example.iptv_client

/**
 * Start-stall watchdog: fires when playback has produced no frame and has
 * nothing buffered after the age limit.
 *
 * Pure predicate.
 */
object StartStallDecision {
  const val STALL_LIMIT_MS = 45_000L

  const val ERROR_CODE = "stall_at_start"

  /**
   * All three conditions must hold. Any buffered data or a first frame keeps the watchdog quiet.
   */
  fun shouldFire(
    elapsedMs: Long,
    firstFrame: Boolean,
    bufferedMs: Long,
  ): Boolean =
    !firstFrame && bufferedMs <= 0 && elapsedMs >= STALL_LIMIT_MS
}
