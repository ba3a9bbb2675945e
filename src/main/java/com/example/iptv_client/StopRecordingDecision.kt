package com.example.iptv_client

/// Pure verdict for a stopped recording: classified from the capture outcome
/// when there is one, otherwise from the number of locally captured bytes.
object StopRecordingDecision {
  fun decide(
    outcome: RecordingOutcome?,
    localBytes: Long,
    windowMs: Long,
  ): Verdict {
    // When an outcome is present it alone decides, and localBytes and windowMs are ignored.
    if (outcome != null) return RecordingOutcomeClassifier.classify(outcome)
    // No outcome: the byte count is the only capture evidence left.
    return if (localBytes > RecordingOutcomeClassifier.MIN_SUCCESS_BYTES) {
      // Reached only above 65536 bytes, so exactly 65536 counts as failed. A 125_500 ms window
      // gives window_sec=125.
      Verdict(
        "partial",
        "window_sec=${windowMs / 1000};why=interrupted",
      )
    } else {
      Verdict("failed", "ffmpeg_no_output")
    }
  }
}
