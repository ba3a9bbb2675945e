/*
 * Process-wide registry of in-progress recordings, held in two concurrent maps keyed by
 * recordingId: one for metadata and one for live statistics. A recording must be registered with
 * put before updateStats is called, because stats for an unknown id are dropped. Removing a
 * recording discards both entries. Listings are ordered oldest start first, and channelMaps merges
 * each record with its stats into a plain string-keyed map.
 */
package com.example.iptv_client

import java.util.concurrent.ConcurrentHashMap

/**
 * Metadados e estatísticas das gravações em curso.
 */
object ActiveRecordings {
    /**
     * Keyed by recordingId, so a second put with the same id replaces the earlier info.
     */
    private val infos = ConcurrentHashMap<String, ActiveRecordingInfo>()
    /**
     * An entry exists only after the first accepted updateStats call.
     */
    private val stats = ConcurrentHashMap<String, Stats>()

    private data class Stats(
        val bytes: Long,
        val recordedMs: Long,
        val resumes: Int,
        val reconnecting: Boolean
    )

    fun put(info: ActiveRecordingInfo) {
        infos[info.recordingId] = info
    }

    /**
     * Drops the stats together with the info and returns the removed info, or null if the id was
     * not registered.
     */
    fun remove(recordingId: String): ActiveRecordingInfo? {
        stats.remove(recordingId)
        return infos.remove(recordingId)
    }

    fun get(recordingId: String): ActiveRecordingInfo? = infos[recordingId]

    /**
     * Linear scan; if several recordings share a scheduleId, the match depends on map iteration
     * order, not start time.
     */
    fun byScheduleId(scheduleId: String): ActiveRecordingInfo? =
        infos.values.firstOrNull { it.scheduleId == scheduleId }

    /**
     * Compares paths with trailing slashes ignored, so "/rec/a/" matches "/rec/a".
     */
    fun byOutputPath(path: String): ActiveRecordingInfo? =
        infos.values.firstOrNull { samePath(it.outputPath, path) }

    fun isActivePath(path: String?): Boolean =
        path != null && byOutputPath(path) != null

    /**
     * Returns a new sorted list on each call, so callers can iterate it while the maps change.
     */
    fun all(): List<ActiveRecordingInfo> = infos.values.sortedBy { it.startedAtMs }

    fun paths(): List<String> = all().map { it.outputPath }

    /**
     * Newest recording by startedAtMs, or null when nothing is registered.
     */
    fun latestPath(): String? = all().lastOrNull()?.outputPath

    fun count(): Int = infos.size

    fun updateStats(
        recordingId: String,
        bytes: Long,
        recordedMs: Long,
        resumes: Int,
        reconnecting: Boolean
    ) {
        // Ignores ids without metadata, so stats reported after remove are dropped.
        if (!infos.containsKey(recordingId)) return
        stats[recordingId] = Stats(bytes, recordedMs, resumes, reconnecting)
    }

    /**
     * Recordings with no stats yet report 0 bytes, 0 ms, 0 resumes and reconnecting false.
     */
    fun channelMaps(): List<Map<String, Any?>> = all().map { info ->
        val s = stats[info.recordingId]
        mapOf(
            "recordingId" to info.recordingId,
            "outputPath" to info.outputPath,
            "scheduleId" to info.scheduleId,
            "channelName" to info.channelName,
            "title" to info.title,
            "startedAtMs" to info.startedAtMs,
            "windowStartMs" to info.windowStartMs,
            "stopAtMs" to info.stopAtMs,
            "bytes" to (s?.bytes ?: 0L),
            "recordedMs" to (s?.recordedMs ?: 0L),
            "resumes" to (s?.resumes ?: 0),
            "reconnecting" to (s?.reconnecting ?: false),
        )
    }

    fun clear() {
        infos.clear()
        stats.clear()
    }

    /**
     * Only trailing '/' is stripped, so "/" and "" compare equal.
     */
    private fun samePath(a: String, b: String): Boolean {
        val pa = a.trimEnd('/')
        val pb = b.trimEnd('/')
        return pa == pb
    }
}
