package com.example.iptv_client

/**
 * Final outcome of a (possibly resumed) recording session, persisted as
 * newline-separated key=value pairs.
 */
data class RecordingOutcome(
    val recordingId: String,
    val scheduleId: String?,
    /** Content actually recorded in this session, in ms. */
    val recordedMs: Long,
    /** The session's time budget in ms. */
    val windowMs: Long,
    /** Bytes written in this session. */
    val bytes: Long,
    val resumes: Int,
    val gaveUp: Boolean,
    /** HTTP status of the most recent provider refusal, if any. */
    val lastRefusal: Int?,
    /** Who ended the session, e.g. user, service_destroyed or storage_failed. */
    val stoppedBy: String,
    /** Epoch ms when the session ended. */
    val endedAtMs: Long,
) {
    /**
     * Absent scheduleId and lastRefusal are written as empty values, which decode reads back as
     * null.
     */
    fun encode(): String = listOf(
        "recordingId=$recordingId",
        "scheduleId=${scheduleId ?: ""}",
        "recordedMs=$recordedMs",
        "windowMs=$windowMs",
        "bytes=$bytes",
        "resumes=$resumes",
        "gaveUp=$gaveUp",
        "lastRefusal=${lastRefusal ?: ""}",
        "stoppedBy=$stoppedBy",
        "endedAtMs=$endedAtMs",
    ).joinToString("\n")

    companion object {
        // A missing required key or an unparseable number makes the whole decode return null
        // instead of throwing.
        fun decode(text: String): RecordingOutcome? = runCatching {
            // The split is at the first '=', so values may contain '='. A repeated key keeps its
            // last value.
            val kv = text.lines().mapNotNull { line ->
                val i = line.indexOf('=')
                // Lines with no '=' or an empty key are skipped.
                if (i > 0) line.substring(0, i) to line.substring(i + 1) else null
            }.toMap()
            RecordingOutcome(
                recordingId = kv.getValue("recordingId"),
                scheduleId = kv["scheduleId"]?.takeIf { it.isNotBlank() },
                recordedMs = kv.getValue("recordedMs").toLong(),
                windowMs = kv.getValue("windowMs").toLong(),
                bytes = kv.getValue("bytes").toLong(),
                resumes = kv.getValue("resumes").toInt(),
                gaveUp = kv.getValue("gaveUp").toBoolean(),
                lastRefusal = kv["lastRefusal"]?.toIntOrNull(),
                stoppedBy = kv.getValue("stoppedBy"),
                endedAtMs = kv.getValue("endedAtMs").toLong(),
            )
        }.getOrNull()
    }
}
