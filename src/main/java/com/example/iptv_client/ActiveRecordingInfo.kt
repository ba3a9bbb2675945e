/*
 * Immutable snapshot of one in-progress recording: ids, output path, optional schedule, channel
 * and title, plus millisecond timestamps.
 */
package com.example.iptv_client

/**
 * Metadados imutáveis de uma gravação em curso.
 */
data class ActiveRecordingInfo(
    val recordingId: String,
    val outputPath: String,
    val scheduleId: String?,
    val channelName: String?,
    val title: String?,
    val startedAtMs: Long,
    val windowStartMs: Long,
    val stopAtMs: Long?,
) {
    /**
     * Produces the data-class style text with all eight fields in declaration order; null fields
     * print as "null".
     */
    override fun toString(): String =
        "ActiveRecordingInfo(recordingId=" + recordingId + ", outputPath=" + outputPath + ", scheduleId=" +
            scheduleId + ", channelName=" + channelName + ", title=" + title + ", startedAtMs=" + startedAtMs +
            ", windowStartMs=" + windowStartMs + ", stopAtMs=" + stopAtMs + ")"
}
