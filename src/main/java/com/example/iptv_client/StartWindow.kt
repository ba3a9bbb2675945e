package com.example.iptv_client

/// Whether a start arrived after its recording window had already ended.
object StartWindow {
  // - stopAtMs == 0: no end time, so nothing to miss.
  // - now < stopAtMs: the window is still open.
  fun missed(nowMs: Long, stopAtMs: Long): Boolean =
    stopAtMs > 0 && nowMs >= stopAtMs
}
