/*
 * Keeps each recording's outcome in a process-wide concurrent map and in its own file under the
 * app's files directory; save fills the map first and ignores disk errors, load prefers the map,
 * and remove clears both.
 */
package com.example.iptv_client

import android.content.Context
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * Persistence for recording outcomes: one file per recording, backed by an
 * in-process memo that [load] consults first.
 */
object RecordingOutcomeStore {
    private val memory = ConcurrentHashMap<String, RecordingOutcome>()

    fun dirFor(ctx: Context): File = File(ctx.filesDir, "rec-outcomes")

    fun save(dir: File, outcome: RecordingOutcome) {
        memory[outcome.recordingId] = outcome
        runCatching {
            dir.mkdirs()
            File(dir, "${outcome.recordingId}.outcome").writeText(outcome.encode())
        }
    }

    fun load(dir: File, recordingId: String): RecordingOutcome? {
        // A memo hit wins even if the file is missing or holds something different.
        memory[recordingId]?.let { return it }
        val f = File(dir, "$recordingId.outcome")
        // An unreadable or malformed file gives null rather than throwing.
        return if (!f.exists()) null else runCatching { RecordingOutcome.decode(f.readText()) }.getOrNull()
    }

    fun remove(dir: File, recordingId: String) {
        memory.remove(recordingId)
        runCatching { File(dir, "$recordingId.outcome").delete() }
    }

    internal fun clearMemoryForTest() = memory.clear()
}
