package com.example.iptv_client

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.UUID
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * Applies the scheduling commands the app leaves in its settings under [KEY_COMMANDS] (a JSON
 * array), so they take effect even when no activity runs:
 *  - `{"op":"schedule","id","channelId","channelName","programId","title","startTimeMs","endTimeMs","urlHint"}`
 *    becomes a pending row in `recordings.db` with its start and stop work armed;
 *  - `{"op":"cancel","channelId","startTimeMs"}` marks that slot's row cancelled and cancels its work.
 * The work is armed and cancelled through [SchedulerChannelHandler], as the channel does it.
 */
class CommandSyncWorker(
    ctx: Context,
    params: WorkerParameters,
) : CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result {
        val prefs = applicationContext.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        val raw = prefs.getString(KEY_COMMANDS, null) ?: return Result.success()
        // Taken before they are applied, so a command never runs twice.
        prefs.edit().remove(KEY_COMMANDS).commit()
        val commands = try {
            JSONArray(raw)
        } catch (e: Exception) {
            Log.w(TAG, "command sync: unreadable commands dropped: ${e.message}")
            return Result.success()
        }
        val db = SchedulingDatabase.get(applicationContext)
        val handler = SchedulerChannelHandler(applicationContext)
        val now = System.currentTimeMillis()
        var applied = 0
        for (i in 0 until commands.length()) {
            val c = commands.optJSONObject(i) ?: continue
            val channelId = c.optString("channelId")
            val startMs = c.optLong("startTimeMs")
            when (c.optString("op")) {
                "schedule" -> if (schedule(db, handler, c, channelId, startMs, now)) applied++
                "cancel" -> {
                    val row = db.findByChannelStart(channelId, startMs) ?: continue
                    db.markCancelled(row.id, now)
                    call(handler, "cancelWork", mapOf("scheduleId" to row.id))
                    applied++
                }
            }
        }
        val pending = db.listRecent(now).count { it.status == "pending" }
        NativeEventLog.record(
            applicationContext,
            "[Scheduler] command sync applied=$applied of=${commands.length()} pending=$pending",
        )
        return Result.success()
    }

    private fun schedule(
        db: SchedulingDatabase,
        handler: SchedulerChannelHandler,
        c: JSONObject,
        channelId: String,
        startMs: Long,
        now: Long,
    ): Boolean {
        val endMs = c.optLong("endTimeMs")
        val id = c.optString("id").ifBlank { UUID.randomUUID().toString() }
        // A cancelled row would hold the slot against the new one.
        db.deleteCancelledAt(channelId, startMs)
        val inserted = db.insertPending(
            id, channelId, c.optString("channelName"), c.optString("programId").ifBlank { null },
            c.optString("title"), startMs, endMs, now,
        )
        if (!inserted) return false
        call(handler, "enqueueStart", mapOf(
            "scheduleId" to id, "channelId" to channelId, "urlHint" to c.optString("urlHint"),
            "initialDelayMs" to startMs - now, "stopAtMs" to endMs,
        ))
        call(handler, "enqueueStop", mapOf("scheduleId" to id, "initialDelayMs" to endMs - now))
        return true
    }

    private fun call(handler: SchedulerChannelHandler, method: String, args: Map<String, Any>) {
        handler.onMethodCall(MethodCall(method, args), object : MethodChannel.Result {
            override fun success(result: Any?) {}

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                Log.w(TAG, "command sync: $method $errorCode $errorMessage")
            }

            override fun notImplemented() {}
        })
    }

    companion object {
        const val KEY_COMMANDS = "flutter.tivra.schedule_commands"
        const val UNIQUE_NAME = "tivra-command-sync"
        private const val TAG = "TivraScheduler"

        /** Unique periodic work, kept as it is when already enqueued; never throws. */
        fun register(context: Context) {
            try {
                val request = PeriodicWorkRequest.Builder(CommandSyncWorker::class.java, 15, TimeUnit.MINUTES).build()
                WorkManager.getInstance(context)
                    .enqueueUniquePeriodicWork(UNIQUE_NAME, ExistingPeriodicWorkPolicy.KEEP, request)
            } catch (t: Throwable) {
                Log.w(TAG, "command sync not registered: ${t.message}")
            }
        }
    }
}
