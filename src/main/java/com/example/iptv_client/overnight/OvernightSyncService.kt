/*
 * Runs one overnight guide sync as a foreground service. onStartCommand claims the companion-wide
 * isRunning flag, enters the foreground, schedules the next run, then holds a partial wake lock
 * and drives a HeadlessEngine under a hard-stop timer. Each exit path (engine completion or skip,
 * timeout, refused foreground start, the app being opened, or destruction) goes through finish or
 * onDestroy. Those record an outcome JSON into shared preferences, arm the scheduler again and
 * stop the service. The companion's function-typed vars let tests swap the engines, the outcome
 * writer, the foreground starter and the timeouts.
 */
package com.example.iptv_client.overnight

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import androidx.core.app.NotificationCompat
import org.json.JSONObject

class OvernightSyncService : Service() {

    /**
     * The hard-stop timer and the engine callbacks are posted to this main-looper handler, so on
     * those paths finish runs on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var wakeLock: PowerManager.WakeLock? = null
    private var engine: HeadlessEngine? = null
    private var startedAt: Long = 0L
    /**
     * Only the value "manual" changes behaviour: it exempts a run from the app-open skips at start
     * and mid-run.
     */
    private var trigger: String = "alarm"

    /**
     * Integer division truncates; with the default 15 * 60000 ms the reason reads "hard stop at 15
     * min".
     */
    private val hardStop = Runnable {
        finish("timeout", "hard stop at ${hardStopMs / 60000} min", "")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or any other action stops the service without recording an outcome or
        // re-arming.
        if (intent?.action != ACTION_RUN) { stopSelf(); return START_NOT_STICKY }
        if (isRunning) {
            Log.i("TivraOvernight", "already running — ignored")
            return START_NOT_STICKY
        }
        trigger = intent?.getStringExtra(EXTRA_TRIGGER) ?: "alarm"
        // The flag must be set before the foreground attempt, because finish returns at once when
        // isRunning is false and would then neither record nor re-arm.
        isRunning = true
        instance = this
        startedAt = System.currentTimeMillis()

        // A refused foreground start must not crash; finish() still re-arms the chain.
        try {
            foregroundStarter(this)
        } catch (e: Exception) {
            Log.w("TivraOvernight", "startForeground refused: ${e.javaClass.simpleName}: ${e.message}")
            finish("skipped", "fgs refused", "")
            return START_NOT_STICKY
        }

        // Re-arm the NEXT run before anything else, so a crash in run N can
        // never silently kill run N+1.
        try { OvernightSyncScheduler(this).arm("before run", true) } catch (e: Exception) { Log.w("TivraOvernight", "pre-run arm failed: ${e.javaClass.simpleName}: ${e.message}") }

        // Automatic runs skip while the app is in use; manual runs proceed.
        if (AppForeground.activityResumed && trigger != "manual") {
            finish("skipped", "app open", "")
            return START_NOT_STICKY
        }

        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        // The 20-minute default outlasts the 15-minute hard stop, so finish normally releases the
        // lock; the timeout applies only if finish never runs.
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "tivra:overnight").apply {
            acquire(wakelockMs)
        }
        handler.postDelayed(hardStop, hardStopMs)

        // A manual run with the app resumed, or an app that is alive but backgrounded, reaches
        // this branch and uses the main engine.
        engine = if (AppForeground.activityAlive) {
            // Warm app: run through the main engine instead of a headless one.
            mainEngineRunner(this, trigger)
        } else {
            engineFactory(this)
        }
        // Both callbacks re-post to the main-looper handler, so finish runs there whatever thread
        // the engine reports from.
        engine!!.start(
            onDone = { s -> handler.post { finish("done", "", s) } },
            onSkipped = { r ->
                handler.post {
                    // For example, "error: parse failed" is recorded as outcome "error" with
                    // reason "parse failed"; any other reason becomes a "skipped" outcome.
                    if (r.startsWith("error:")) finish("error", r.removePrefix("error:").trim(), "")
                    else finish("skipped", r, "")
                }
            },
        )
        return START_NOT_STICKY
    }

    /** Invoked by the companion the instant the app activity resumes. */
    fun onActivityResumed() {
        // This is reached through onActivityResumedStatic, which does nothing while no run holds
        // the instance.
        if (isRunning && trigger != "manual") finish("skipped", "app opened mid-run", "")
    }

    /**
     * This is idempotent through the isRunning guard. The timer, the engine callbacks and the
     * resume hook may each call it, and only the first call records and re-arms.
     */
    private fun finish(outcome: String, reason: String, summary: String) {
        if (!isRunning) return
        handler.removeCallbacks(hardStop)
        // The engine is aborted only when the run is cut short; a completed or skipped run is only
        // destroyed.
        if (outcome == "timeout" || reason == "app opened mid-run") {
            try { engine?.abort() } catch (_: Exception) {}
        }
        try { engine?.destroy() } catch (_: Exception) {}
        engine = null
        try { wakeLock?.let { if (it.isHeld) it.release() } } catch (_: Exception) {}
        // The outcome write and the re-arm each swallow their own failures, and the outer finally
        // still clears the run state and stops the service if anything escapes.
        try {
            try {
                outcomeWriter(this, outcome, reason, trigger, summary, startedAt)
            } catch (e: Exception) {
                Log.w("TivraOvernight", "outcome write failed: ${e.javaClass.simpleName}: ${e.message}")
            }
            try { OvernightSyncScheduler(this).arm("after $outcome") }
            catch (e: Exception) { Log.w("TivraOvernight", "re-arm failed: ${e.javaClass.simpleName}: ${e.message}") }
        } finally {
            isRunning = false
            instance = null
            try { stopForeground(STOP_FOREGROUND_REMOVE) } catch (_: Exception) {}
            stopSelf()
        }
    }

    override fun onDestroy() {
        handler.removeCallbacks(hardStop)
        try { engine?.destroy() } catch (_: Exception) {}
        try { wakeLock?.let { if (it.isHeld) it.release() } } catch (_: Exception) {}
        // If finish already ran, isRunning is false and only resources are released. Otherwise the
        // run is recorded as an error and the chain is armed again.
        if (isRunning) {
            recordOutcome(this, "error", "service destroyed", trigger, "", startedAt)
            isRunning = false
            instance = null
            OvernightSyncScheduler(this).arm("after destroy")
        }
        super.onDestroy()
    }

    /** Runs before acquire() — see onStartCommand. */
    internal fun startInForeground() {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Notification channels exist only from API 26; creating one again with the same id is
        // harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_ID, "Overnight guide updates",
                    NotificationManager.IMPORTANCE_LOW,
                ).apply {
                    setSound(null, null)
                    enableVibration(false)
                    setShowBadge(false)
                },
            )
        }
        val note: Notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("TIVRA is updating your guide")
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setOngoing(true)
            .setSilent(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
        // The dataSync foreground-service type is passed only from API 29, where this overload
        // exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                NOTIFICATION_ID, note,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
            )
        } else {
            startForeground(NOTIFICATION_ID, note)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val ACTION_RUN = "com.tivratv.tv.OVERNIGHT_RUN"
        const val EXTRA_TRIGGER = "trigger"
        const val CHANNEL_ID = "tivra_overnight"
        const val NOTIFICATION_ID = 7231
        /**
         * The "flutter." prefix in the "FlutterSharedPreferences" file is the layout the Flutter
         * shared_preferences plugin reads, so the Dart side can see the last run.
         */
        const val KEY_LAST_RUN = "flutter.overnight_last_run"

        /**
         * This is shared across service instances, which is what lets a second start request be
         * ignored while a run is in flight.
         */
        @Volatile var isRunning = false

        // @Volatile so the resume hook sees the current instance across threads.
        @Volatile private var instance: OvernightSyncService? = null

        fun onActivityResumedStatic() {
            instance?.onActivityResumed()
        }

        // Test seams; the defaults run the real implementations.
        var engineFactory: (Context) -> HeadlessEngine = { FlutterHeadlessEngine(it) }
        var mainEngineRunner: (Context, String) -> HeadlessEngine = { c, t -> MainEngineRunner(c, t) }
        var outcomeWriter: (Context, String, String, String, String, Long) -> Unit =
            { c, o, r, t, s, st -> recordOutcome(c, o, r, t, s, st) }
        var foregroundStarter: (OvernightSyncService) -> Unit = { it.startInForeground() }
        var hardStopMs: Long = 15 * 60_000L
        var wakelockMs: Long = 20 * 60_000L

        fun recordOutcome(
            ctx: Context, outcome: String, reason: String, trigger: String,
            summary: String, startedAt: Long = System.currentTimeMillis(),
        ) {
            val o = JSONObject()
                .put("startedAt", startedAt)
                .put("finishedAt", System.currentTimeMillis())
                .put("outcome", outcome)
                .put("reason", reason)
                .put("summary", summary)
                .put("trigger", trigger)
            // commit writes synchronously, so the record is on disk before the service stops
            // itself.
            ctx.getSharedPreferences("FlutterSharedPreferences", MODE_PRIVATE)
                .edit().putString(KEY_LAST_RUN, o.toString()).commit()
            Log.i("TivraOvernight", "outcome=$outcome reason=$reason $summary")
        }

        /** Test-only: restores every seam and the run state to their defaults. */
        fun resetForTest() {
            // These values must match the companion's initializers so that each test starts from
            // the production defaults.
            engineFactory = { FlutterHeadlessEngine(it) }
            mainEngineRunner = { c, t -> MainEngineRunner(c, t) }
            outcomeWriter = { c, o, r, t, s, st -> recordOutcome(c, o, r, t, s, st) }
            foregroundStarter = { it.startInForeground() }
            hardStopMs = 15 * 60_000L
            wakelockMs = 20 * 60_000L
            isRunning = false
            instance = null
        }
    }
}
