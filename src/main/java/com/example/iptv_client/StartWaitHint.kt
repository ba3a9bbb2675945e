package com.example.iptv_client

/**
 * Hint line shown while a start is still waiting for its first frame, once
 * the age threshold is crossed and no overlay is visible.
 *
 * Pure predicate.
 */
object StartWaitHint {
  const val SHOW_AFTER_MS = 10_000L
  const val TEXT = "Still waiting for your provider… Press BACK to cancel"

  /**
   * Never shown while an overlay is visible. At exactly 10_000 ms elapsed the hint already shows.
   */
  fun shouldShow(
    elapsedMs: Long,
    firstFrame: Boolean,
    overlayVisible: Boolean,
  ): Boolean =
    !firstFrame && !overlayVisible && elapsedMs >= SHOW_AFTER_MS
}
