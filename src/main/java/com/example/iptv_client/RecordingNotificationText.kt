package com.example.iptv_client

/** Notification-title text for the recording service. */
object RecordingNotificationText {
    /**
     * One active recording shows its title; several show a count.
     */
    fun title(titles: List<String>): String = when (titles.size) {
        // An empty list still gets a plain title rather than a count.
        0 -> "Recording"
        1 -> "Recording — ${titles[0]}"
        else -> "Recording ${titles.size} shows"
    }
}
