package com.example.iptv_client

import android.app.ForegroundServiceStartNotAllowedException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.RemoteException
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/// Launches the recording foreground service for a scheduled recording when
/// its timer fires.
class StartRecordingWorker(
  ctx: Context,
  params: WorkerParameters,
) : CoroutineWorker(ctx, params) {

  override suspend fun doWork(): Result {
    // Missing keys fail the work outright. A present but blank urlHint passes this check and is
    // reported to the user further down.
    val scheduleId = inputData.getString(KEY_SCHEDULE_ID) ?: return Result.failure()
    val urlHint = inputData.getString(KEY_URL_HINT) ?: return Result.failure()

    val db = SchedulingDatabase.get(applicationContext)
    val row = db.load(scheduleId)

    val shortId = scheduleId.take(8)
    val nowMs = System.currentTimeMillis()
    val dueAtMs = inputData.getLong(KEY_DUE_AT_MS, 0L)
    // Diagnostic line; late= is the lag past the timer instant.
    NativeEventLog.record(
      applicationContext,
      "[Scheduler] start fired id=$shortId${chLabel(row?.channelName)}" +
        lateLabel(dueAtMs, nowMs) +
        " status=${row?.status ?: "missing"} active=${ActiveRecordings.count()}",
    )

    if (row == null) {
      // No row for this id; nothing to do.
      Log.w(TAG, "Start worker for $scheduleId: row missing; no-op")
      // Success keeps WorkManager from retrying a run whose row no longer exists.
      return Result.success()
    }
    if (row.status != "pending") {
      // No longer pending; skip.
      Log.w(TAG, "Start worker for $scheduleId: status=${row.status}; skip")
      // Any status other than pending returns success too, so WorkManager does not retry the run.
      return Result.success()
    }

    val stopAtMs = inputData.getLong(KEY_STOP_AT_MS, 0L)
    // This check runs before URL resolution, so a window that has already closed never makes a
    // network call.
    if (StartWindow.missed(nowMs, stopAtMs)) {
      return fail(
        db, row, "missed_window",
        "\"${row.title}\" wasn't recorded — the device was asleep for the whole time.",
      )
    }

    if (urlHint.isBlank()) {
      return fail(
        db, row, "stream_url_unavailable",
        "\"${row.title}\" couldn't record — TIVRA couldn't find this channel's stream.",
      )
    }

    val prefs = applicationContext.getSharedPreferences(
      "FlutterSharedPreferences",
      Context.MODE_PRIVATE,
    )
    val recordingsDir = prefs.getString("flutter.tivra.recordings_dir", null)
    if (recordingsDir == null) {
      fail(
        db, row, "recordings_dir_unset",
        "\"${row.title}\" couldn't record — open TIVRA to finish setting up storage.",
      )
      // fail() returns success, but this path reports failure to WorkManager instead.
      return Result.failure()
    }

    // Stalker hints are resolved to a play URL on the IO dispatcher; other
    // hints are re-resolved and compared against the captured URL.
    val stalkerHint = if (StalkerHint.isHint(urlHint)) urlHint else null
    val streamUrl = if (stalkerHint != null) {
      // A null from the resolver ends the run through fail(), which marks the row failed and
      // notifies the user.
      withContext(Dispatchers.IO) { StalkerLinkResolver().resolve(stalkerHint) }
        ?: return fail(
          db, row, "stream_url_unavailable",
          "\"${row.title}\" couldn't record — the provider didn't give a stream for this channel.",
        )
    } else {
      // A fresh resolution on a different host than the captured hint loses
      // to the hint; it wins only on the same host.
      val resolved = LiveUrlResolver.resolveOrNull(applicationContext, row.channelId)
      val chosen = chooseUrl(resolved, urlHint)
      Log.i(
        TAG,
        "Start worker $scheduleId: " + when {
          resolved == null -> "using captured URL hint (no fresh resolution)"
          // This is an identity check. chooseUrl returns the resolved reference itself only when
          // the hosts match.
          chosen === resolved -> "freshly resolved URL (host matches hint)"
          else -> "using captured URL hint (fresh resolution is a DIFFERENT provider host)"
        },
      )
      chosen
    }

    // Deterministic per (channel, start): rec-<channelId>-<startMs>.
    val outputPath =
      "$recordingsDir/rec-${row.channelId}-${row.startTimeMs}"

    val nowStartedMs = System.currentTimeMillis()
    // The row is marked started before the launch. If the launch is blocked, failServiceStart then
    // calls markFailed for the same id.
    db.markStarted(scheduleId, outputPath, nowStartedMs)

    val svc = Intent(applicationContext, RecordingForegroundService::class.java).apply {
      action = "com.tivra.recorder.START"
      putExtra("url", streamUrl)
      putExtra("outputPath", outputPath)
      putExtra("scheduleId", scheduleId)
      putExtra("channelName", row.channelName)
      putExtra("title", row.title)
      // Falls back to the fire time when dueAtMs was not supplied and was read as 0.
      putExtra(
        "windowStartMs",
        if (dueAtMs > 0) dueAtMs else nowMs,
      )
      // Omitted rather than sent as 0 when no stop time was given.
      if (stopAtMs > 0) putExtra("stopAtMs", stopAtMs)
      // Only set for Stalker hints.
      if (stalkerHint != null) {
        putExtra("sourceHint", stalkerHint)
      }
    }
    try {
      // ForegroundServiceStartNotAllowedException is an IllegalStateException, so it is caught
      // ahead of the RuntimeException clause. RemoteException is a checked exception and needs its
      // own clause.
      ForegroundStarter.start(applicationContext, svc)
    } catch (e: ForegroundServiceStartNotAllowedException) {
      return failServiceStart(db, scheduleId, row, e)
    } catch (e: RemoteException) {
      return failServiceStart(db, scheduleId, row, e)
    } catch (e: RuntimeException) {
      // e.g. IllegalStateException / SecurityException.
      return failServiceStart(db, scheduleId, row, e)
    }

    Log.i(TAG, "Start worker for $scheduleId: dispatched START")
    NativeEventLog.record(
      applicationContext,
      "[Recorder] start dispatched id=$shortId${chLabel(row.channelName)}" +
        " title=\"${row.title.replace('"', '\'')}\"" +
        // source= is the stream host, or "stalker" for Stalker hints.
        " source=${if (stalkerHint != null) "stalker" else Uri.parse(streamUrl).host}",
    )
    return Result.success()
  }

  private fun fail(
    db: SchedulingDatabase,
    row: SchedulingDatabase.Row,
    reason: String,
    notifyBody: String,
  ): Result {
    // Returns success so WorkManager does not retry. The row is already marked failed and the user
    // has been notified.
    db.markFailed(row.id, reason, System.currentTimeMillis())
    SchedulerNotifications.postFailure(
      applicationContext,
      "TIVRA recording failed",
      notifyBody,
    )
    Log.e(TAG, "Start worker for ${row.id}: $reason")
    // Same 8-char id as the start-fired line.
    NativeEventLog.record(
      applicationContext,
      "[Recorder] failed id=${row.id.take(8)}${chLabel(row.channelName)} reason=$reason",
    )
    return Result.success()
  }

  /// Android blocked the foreground-service start; marks the row failed and
  /// notifies the user.
  private fun failServiceStart(
    db: SchedulingDatabase,
    scheduleId: String,
    row: SchedulingDatabase.Row,
    cause: Throwable,
  ): Result {
    db.markFailed(scheduleId, "service_start_blocked", System.currentTimeMillis())
    SchedulerNotifications.postFailure(
      applicationContext,
      "TIVRA recording failed",
      "\"${row.title}\" couldn't record — Android blocked the recorder from starting.",
    )
    Log.e(TAG, "Start worker for $scheduleId: foreground service start blocked", cause)
    NativeEventLog.record(
      applicationContext,
      "[Recorder] failed id=${scheduleId.take(8)}${chLabel(row.channelName)}" +
        " reason=service_start_blocked (${cause.javaClass.simpleName})",
    )
    // Unlike fail(), a blocked launch is reported to WorkManager as failure.
    return Result.failure()
  }

  companion object {
    const val KEY_SCHEDULE_ID = "scheduleId"
    const val KEY_URL_HINT = "urlHint"
    const val KEY_DUE_AT_MS = "dueAtMs"
    const val KEY_STOP_AT_MS = "stopAtMs"
    const val KEY_CHANNEL_ID = "channelId"
    private const val TAG = "TivraScheduler"

    /// `late=Ns` suffix — lag beyond the timer instant.
    /// Absent when dueAtMs is unknown.
    fun lateLabel(dueAtMs: Long, nowMs: Long): String =
      if (dueAtMs <= 0L) "" else " late=${(nowMs - dueAtMs) / 1000}s"

    /// `ch="…"` segment. Double quotes and newlines are replaced so the name
    /// stays inside its quoted segment on one line.
    fun chLabel(name: String?): String =
      " ch=\"${(name ?: "").replace('"', '\'').replace('\n', ' ')}\""

    /**
     * The captured hint wins unless the fresh URL's host equals the hint's host. A fresh URL
     * without a host also loses.
     */
    fun chooseUrl(resolved: String?, hint: String): String {
      if (resolved == null) return hint
      if (hint.isBlank()) return resolved // no host to compare
      val resolvedHost = Uri.parse(resolved).host
      val hintHost = Uri.parse(hint).host
      return if (resolvedHost != null && resolvedHost == hintHost) resolved else hint
    }
  }
}
