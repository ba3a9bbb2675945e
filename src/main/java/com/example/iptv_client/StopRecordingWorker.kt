/*
 * Finalizes one scheduled recording when its stop time arrives, using the schedule id and due time
 * from the work input data. It records a fired event and loads the schedule row. It asks any
 * matching live recorder to stop through the foreground service. It finalizes the row only while
 * the row is still in_progress. For that step it waits briefly for a recorder outcome, measures
 * the recorded bytes, lets StopRecordingDecision choose completed, partial or failed, and then
 * consumes the outcome.
 */
package com.example.iptv_client

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.io.File
import kotlinx.coroutines.delay

/**
 * Fires at the end of a scheduled recording. Dispatches a stop to any
 * still-running recorder, resolves the finalize outcome (recorder outcome if
 * published, recorded file size otherwise), finalizes the schedule row and logs
 * a `[Recorder] finalized` line.
 */
class StopRecordingWorker(
    ctx: Context,
    params: WorkerParameters,
) : CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result {
        // Without a schedule id the worker fails at once and touches no database row.
        val scheduleId = inputData.getString(KEY_SCHEDULE_ID) ?: return Result.failure()
        val db = SchedulingDatabase.get(applicationContext)
        val row = db.load(scheduleId)
        val shortId = scheduleId.take(8)
        val dueAtMs = inputData.getLong(KEY_DUE_AT_MS, 0L)
        val late = StartRecordingWorker.lateLabel(dueAtMs, System.currentTimeMillis())
        NativeEventLog.record(
            applicationContext,
            "[Scheduler] stop fired id=$shortId${StartRecordingWorker.chLabel(row?.channelName)}" +
                "$late status=${row?.status ?: "missing"}",
        )
        // A missing row still returns success, so WorkManager does not retry this stop.
        if (row == null) {
            Log.w(TAG, "Stop worker for $scheduleId: row missing; no-op")
            return Result.success()
        }

        // Tries the schedule id first and falls back to the row's output path only when the row
        // has one.
        val active = ActiveRecordings.byScheduleId(scheduleId)
            ?: row.outputPath?.let { ActiveRecordings.byOutputPath(it) }
        if (active != null) {
            val intent = Intent(applicationContext, RecordingForegroundService::class.java).apply {
                action = "com.tivra.recorder.STOP"
                putExtra("recordingId", active.recordingId)
                putExtra("stoppedBy", "schedule")
            }
            // The worker does not wait on the service here; the outcome wait below happens only
            // for in_progress rows.
            applicationContext.startService(intent)
            Log.i(TAG, "Stop worker for $scheduleId: dispatched STOP rec=${active.recordingId}")
        }

        // Only finalize rows that are still in_progress.
        if (row.status != "in_progress") {
            Log.w(
                TAG,
                "Stop worker for $scheduleId: status=${row.status}; recorder stopped=${active != null}",
            )
            return Result.success()
        }

        // Give a just-stopped recorder a bounded window to publish its outcome,
        // polling every 250ms for up to OUTCOME_WAIT_MS.
        val outcomePath = row.outputPath
        val outcomeName = outcomePath?.let { File(it).name }
        val outcomesDir = RecordingOutcomeStore.dirFor(applicationContext)
        var outcome: RecordingOutcome? = if (outcomeName != null) {
            RecordingOutcomeStore.load(outcomesDir, outcomeName)
        } else {
            null
        }
        // Polls only when a recorder was active and a file name exists: up to about forty 250 ms
        // sleeps within 10 000 ms, and it stops early once an outcome loads.
        if (active != null && outcomeName != null) {
            val deadline = System.currentTimeMillis() + OUTCOME_WAIT_MS
            while (outcome == null && System.currentTimeMillis() < deadline) {
                delay(250)
                outcome = RecordingOutcomeStore.load(outcomesDir, outcomeName)
            }
        }

        val nowMs = System.currentTimeMillis()
        val sizeBytes = if (outcomePath != null) {
            recordedBytes(File(outcomePath))
        } else {
            0L
        }
        // Uses the due time, or now if none was passed, minus the start time; for example, due 1
        // 000 000 and start 400 000 give 600 000 ms, and never less than 1 ms.
        val plannedDurationMs = ((if (dueAtMs > 0L) dueAtMs else nowMs) - row.startTimeMs).coerceAtLeast(1L)

        val final = StopRecordingDecision.decide(outcome, sizeBytes, plannedDurationMs)
        // A partial row falls back to an empty reason; any other status is marked failed with
        // ffmpeg_no_output when no reason is given.
        when (final.status) {
            "completed" -> db.markCompleted(scheduleId, nowMs)
            "partial" ->
                db.markPartial(scheduleId, final.failureReason ?: "", nowMs)
            else -> db.markFailed(
                scheduleId,
                final.failureReason ?: "ffmpeg_no_output",
                nowMs,
            )
        }

        // Consume the outcome once the row is finalized.
        if (outcomeName != null) {
            RecordingOutcomeStore.remove(outcomesDir, outcomeName)
        }

        NativeEventLog.record(
            applicationContext,
            "[Recorder] finalized id=$shortId${StartRecordingWorker.chLabel(row.channelName)}" +
                " result=${final.status}" +
                (final.failureReason?.let { " detail=$it" } ?: "") +
                " bytes=${outcome?.bytes ?: sizeBytes}" +
                " recorderWasActive=${active != null}" +
                " outcome=${if (outcome != null) "recorder" else "none"}",
        )
        return Result.success()
    }

    /**
     * Returns 0 when the path is missing or is neither a file nor a directory; a directory counts
     * only its direct child files.
     */
    private fun recordedBytes(target: File): Long {
        if (!target.exists()) return 0L
        return when {
            target.isFile -> target.length()
            target.isDirectory -> target.listFiles()?.sumOf { if (it.isFile) it.length() else 0L } ?: 0L
            else -> 0L
        }
    }

    companion object {
        const val KEY_SCHEDULE_ID = "scheduleId"

        /** The epoch-ms instant this stop was supposed to fire. */
        const val KEY_DUE_AT_MS = "dueAtMs"

        // Upper bound for waiting on a recorder outcome.
        private const val OUTCOME_WAIT_MS = 10_000L

        private const val TAG = "TivraScheduler"
    }
}
