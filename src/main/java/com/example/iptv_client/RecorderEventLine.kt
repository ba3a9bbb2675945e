package com.example.iptv_client

/**
 * One-line renderer for recorder lifecycle events. Every line starts with the
 * `[Recorder]` tag, so a filter like
 *
 *   adb logcat | grep '\[Recorder\]'
 *
 * gives one continuous lifecycle trail.
 */
object RecorderEventLine {
    /**
     * Render one event line.
     * @param extra additional space-joined tokens — e.g. `exit=0`, `reason=watchdog_silence`,
     *              `phase=after_budget`. Empty string for events that carry no extra payload.
     */
    fun format(
        event: String,
        scheduleId: String?,
        channel: String?,
        recId: String,
        extra: String,
    ): String {
        // Null or blank schedule ids render as `manual`; others are cut to their first 8
        // characters, e.g. `a1b2c3d4-e5f6` becomes `a1b2c3d4`.
        val short = when {
            scheduleId == null -> "manual"
            scheduleId.isBlank() -> "manual"
            else -> scheduleId.take(8)
        }
        // Double quotes become single quotes so the value never closes its quoted
        // field early, and line breaks are flattened so the event stays on one line.
        val safeChannel = (channel ?: "")
            .replace('"', '\'')
            .replace('\n', ' ')
            .replace('\r', ' ')
            .trim()
        // Extra is trimmed and appended after one space only when non-blank, so events without
        // payload end at `rec=`.
        return "[Recorder] $event " +
            "id=$short " +
            "ch=\"$safeChannel\" " +
            "rec=$recId" +
            (if (extra.trim().isEmpty()) "" else " ${extra.trim()}")
    }
}
