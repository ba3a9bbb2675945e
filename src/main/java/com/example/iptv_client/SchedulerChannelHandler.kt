/*
 * Bridges a Flutter method channel to WorkManager for recording schedules. "enqueueStart" and
 * "enqueueStop" check their arguments, pack them with an absolute due time into work input data,
 * and enqueue a one-off delayed worker under a unique name built from the schedule id.
 * "cancelWork" cancels both of those names. "drainEvents" returns the native event log. The shared
 * "start-<id>" and "stop-<id>" naming is what links enqueue and cancel calls for one schedule, and
 * each enqueue replies with the new request's id string.
 */
package com.example.iptv_client

import android.content.Context
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Handles the scheduling platform channel. Thin layer — only enqueues work
 * and reports the WorkRequest id. Actual start/stop happens in the workers.
 */
class SchedulerChannelHandler(private val context: Context) : MethodChannel.MethodCallHandler {

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "enqueueStart" -> {
                val scheduleId = call.argument<String>("scheduleId")
                val channelId = call.argument<String>("channelId")
                val urlHint = call.argument<String>("urlHint")
                // Taken as Number because Dart integers can arrive as either Integer or Long over
                // the channel; toLong makes both the same type.
                val delay = call.argument<Number>("initialDelayMs")?.toLong()
                if (
                    scheduleId.isNullOrBlank() ||
                        channelId.isNullOrBlank() ||
                        urlHint.isNullOrBlank() ||
                        delay == null
                ) {
                    result.error(
                        "INVALID_ARGS",
                        "scheduleId/channelId/urlHint/initialDelayMs are required",
                        null,
                    )
                    return
                }

                // A negative delay is clamped to zero in both the due time and the initial delay.
                // For example, -5000 gives dueAt = now and a worker that runs as soon as
                // WorkManager allows.
                val dueAt = System.currentTimeMillis() + delay.coerceAtLeast(0)
                // A missing stopAtMs is stored as 0L rather than left out, so the worker always
                // finds the key.
                val input = Data.Builder()
                    .putString("scheduleId", scheduleId)
                    .putString("channelId", channelId)
                    .putString("urlHint", urlHint)
                    .putLong("dueAtMs", dueAt)
                    .putLong(
                        "stopAtMs",
                        call.argument<Number>("stopAtMs")?.toLong() ?: 0L,
                    )
                    .build()

                // The tag is separate from the unique work name, so this work can also be queried
                // by tag.
                val request = OneTimeWorkRequest.Builder(StartRecordingWorker::class.java)
                    .setInitialDelay(delay.coerceAtLeast(0), TimeUnit.MILLISECONDS)
                    .setInputData(input)
                    .addTag("tivra-rec-start-$scheduleId")
                    .build()
                // REPLACE so a reschedule replaces any earlier pending start.
                WorkManager.getInstance(context).enqueueUniqueWork(
                    "start-$scheduleId",
                    ExistingWorkPolicy.REPLACE,
                    request,
                )
                // Only the first eight characters of the schedule id go into the log line.
                NativeEventLog.record(
                    context,
                    "[Scheduler] armed start id=${scheduleId.take(8)} at=${clock(dueAt)} via=workmanager",
                )
                // The reply is the WorkRequest UUID as a string, not the unique work name.
                result.success(request.id.toString())
            }
            "enqueueStop" -> {
                val scheduleId = call.argument<String>("scheduleId")
                val delay = call.argument<Number>("initialDelayMs")?.toLong()
                if (scheduleId.isNullOrBlank() || delay == null) {
                    result.error("INVALID_ARGS", "scheduleId/initialDelayMs are required", null)
                    return
                }
                val dueAt = System.currentTimeMillis() + delay.coerceAtLeast(0)
                val input = Data.Builder()
                    .putString("scheduleId", scheduleId)
                    .putLong("dueAtMs", dueAt)
                    .build()
                val request = OneTimeWorkRequest.Builder(StopRecordingWorker::class.java)
                    .setInitialDelay(delay.coerceAtLeast(0), TimeUnit.MILLISECONDS)
                    .setInputData(input)
                    .addTag("tivra-rec-stop-$scheduleId")
                    .build()
                // The stop uses its own unique name, so enqueuing a stop never replaces the
                // pending start for the same schedule, while a second stop replaces the first.
                WorkManager.getInstance(context).enqueueUniqueWork(
                    "stop-$scheduleId",
                    ExistingWorkPolicy.REPLACE,
                    request,
                )
                NativeEventLog.record(
                    context,
                    "[Scheduler] armed stop id=${scheduleId.take(8)} at=${clock(dueAt)} via=workmanager",
                )
                result.success(request.id.toString())
            }
            "cancelWork" -> {
                val scheduleId = call.argument<String>("scheduleId")
                if (scheduleId.isNullOrBlank()) {
                    result.error("INVALID_ARGS", "scheduleId is required", null)
                    return
                }
                val wm = WorkManager.getInstance(context)
                // Both names are cancelled unconditionally; cancelling a name that has no work
                // does nothing.
                wm.cancelUniqueWork("start-$scheduleId")
                wm.cancelUniqueWork("stop-$scheduleId")
                NativeEventLog.record(context, "[Scheduler] cancelled id=${scheduleId.take(8)}")
                result.success(null)
            }
            // Hands the queued native events to Dart, off the main thread.
            "drainEvents" -> OffMainReplier.shared.run(result) {
                NativeEventLog.drain(context)
            }
            else -> result.notImplemented()
        }
    }

    companion object {
        /**
         * Formats the local time in the device's default time zone as 24-hour HH:mm:ss. Locale.US
         * keeps the digits ASCII, and a new formatter per call avoids sharing SimpleDateFormat,
         * which is not thread-safe.
         */
        fun clock(epochMs: Long): String =
            SimpleDateFormat("HH:mm:ss", Locale.US).format(Date(epochMs))
    }
}
