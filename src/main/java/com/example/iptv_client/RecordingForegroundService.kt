package com.example.iptv_client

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
import android.util.Log
import androidx.core.app.NotificationCompat
import com.antonkarpenko.ffmpegkit.FFmpegKit
import com.antonkarpenko.ffmpegkit.FFmpegSession
import com.example.iptv_client.storage.PipeBridge
import com.example.iptv_client.storage.PipeHandle
import com.example.iptv_client.storage.RawPathStorage
import com.example.iptv_client.storage.StorageManager
import com.example.iptv_client.storage.StorageRole
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking

/**
 * Records live streams with ffmpeg, in the foreground. `START` (url, outputPath, channelName,
 * title, scheduleId, windowStartMs, stopAtMs, sourceHint) records into `<outputPath>/recording.ts`,
 * the recording id being the output folder's name; `STOP` (recordingId, stoppedBy) ends it and
 * saves its [RecordingOutcome]. A stream that stops mid-recording is resumed after the
 * [RecordingRetryPolicy] delay, each later part appended onto the same file through a
 * [RecordingPartAppender]; a stream that stops growing is restarted by the [StallWatchdog]. When
 * the recordings storage target has no writable raw path, ffmpeg writes into a [PipeBridge] FIFO
 * that carries the bytes to the target instead.
 */
class RecordingForegroundService : Service() {

    private inner class Session(
        val info: ActiveRecordingInfo,
        val url: String,
        val sourceHint: String?,
    ) {
        val id get() = info.recordingId
        val file = File(info.outputPath, FILE_NAME)
        @Volatile var pipe: PipeHandle? = null
        @Volatile var ffmpeg: FFmpegSession? = null
        var appender: RecordingPartAppender? = null
        var retry: ScheduledFuture<*>? = null
        @Volatile var stoppedBy: String? = null
        @Volatile var restarting = false
        var parts = 0
        var attempt = 0
        var launchedAtMs = 0L
        var lastGrowthAtMs = 0L
        var lastBytes = 0L
        var recordedMs = 0L
        var gaveUp = false
        var lastRefusal: Int? = null
        val log = ArrayDeque<String>()
        var finalized = false

        fun bytes(): Long = pipe?.bytesWritten ?: file.length()
    }

    private val sessions = ConcurrentHashMap<String, Session>()
    private val worker = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "TivraRecorder").apply { isDaemon = true }
    }
    private val main = Handler(Looper.getMainLooper())
    @Volatile private var destroyed = false

    override fun onCreate() {
        super.onCreate()
        // `/<id>.ts` on the loopback server follows a recording's file while it grows.
        LocalStreamingServer.setInProgressResolver { id ->
            ActiveRecordings.get(id)?.let { info ->
                StreamingSource.LocalFile(File(info.outputPath, FILE_NAME).path) { ActiveRecordings.get(id) != null }
            }
        }
        worker.scheduleWithFixedDelay({ sessions.values.forEach { tick(it) } }, TICK_MS, TICK_MS, TimeUnit.MILLISECONDS)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> {
                val url = intent.getStringExtra("url")
                val outputPath = intent.getStringExtra("outputPath")
                val title = intent.getStringExtra("title") ?: intent.getStringExtra("channelName")
                // Foreground at once, as a service started with startForegroundService must be.
                goForeground(activeTitles() + listOfNotNull(title))
                if (url.isNullOrBlank() || outputPath.isNullOrBlank()) {
                    stopIfIdle()
                } else {
                    start(intent, url, outputPath)
                }
            }
            ACTION_STOP -> {
                val by = intent.getStringExtra("stoppedBy") ?: "user"
                // Without an id every recording in flight is stopped.
                val ids = intent.getStringExtra("recordingId")?.let { listOf(it) } ?: sessions.keys.toList()
                ids.forEach { id -> worker.execute { sessions[id]?.let { stop(it, by) } } }
                worker.execute { stopIfIdle() }
            }
            else -> stopIfIdle()
        }
        return START_NOT_STICKY
    }

    private fun start(intent: Intent, url: String, outputPath: String) {
        val now = System.currentTimeMillis()
        val id = File(outputPath).name
        if (sessions.containsKey(id)) return
        val info = ActiveRecordingInfo(
            recordingId = id,
            outputPath = outputPath,
            scheduleId = intent.getStringExtra("scheduleId"),
            channelName = intent.getStringExtra("channelName"),
            title = intent.getStringExtra("title"),
            startedAtMs = now,
            windowStartMs = intent.getLongExtra("windowStartMs", now),
            stopAtMs = if (intent.hasExtra("stopAtMs")) intent.getLongExtra("stopAtMs", 0L) else null,
        )
        val s = Session(info, url, intent.getStringExtra("sourceHint"))
        sessions[id] = s
        ActiveRecordings.put(info)
        goForeground(activeTitles())
        record(s, "started", "source=${if (s.sourceHint != null) "stalker" else android.net.Uri.parse(url).host}")
        worker.execute {
            try {
                s.pipe = pipeFor(s)
                if (s.pipe == null && !File(outputPath).let { it.isDirectory || it.mkdirs() }) error("cannot make $outputPath")
                launch(s)
            } catch (t: Throwable) {
                Log.w(TAG, "start $id failed: ${t.message}")
                s.stoppedBy = "storage_failed"
                finish(s)
            }
        }
    }

    /** A FIFO onto the recordings target when that target has no writable raw path, else null. */
    private fun pipeFor(s: Session): PipeHandle? = runBlocking {
        val target = maybeRouteTarget(StorageManager.get(applicationContext), StorageRole.RECORDINGS)
            ?: return@runBlocking null
        if (target is RawPathStorage && !maybeRouteShouldPipe(target)) return@runBlocking null
        PipeBridge.get(applicationContext).start(s.id, target, "${s.id}.ts", resumable = true).also { pipe ->
            pipe.onFailure = { reason ->
                Log.w(TAG, "pipe for ${s.id} failed: $reason")
                worker.execute { stop(s, "storage_failed") }
            }
        }
    }

    /** Runs ffmpeg for the next part. Later parts are appended onto the part already written. */
    private fun launch(s: Session) {
        if (s.stoppedBy != null) return finish(s)
        val out = when {
            s.pipe != null -> s.pipe!!.fifoPath
            s.file.length() == 0L -> s.file.path
            else -> {
                val appender = RecordingPartAppender(s.file, s.parts)
                if (!appender.start()) {
                    s.stoppedBy = "storage_failed"
                    return finish(s)
                }
                s.appender = appender
                appender.fifoPath
            }
        }
        if (s.parts > 0) record(s, "resumed", "part=${s.parts}")
        s.parts++
        val now = System.currentTimeMillis()
        s.launchedAtMs = now
        if (s.lastGrowthAtMs == 0L) s.lastGrowthAtMs = now
        s.restarting = false
        s.ffmpeg = FFmpegKit.executeAsync(
            "-hide_banner -y -i \"${s.url}\" -c copy -f mpegts \"$out\"",
            { session -> worker.execute { ended(s, session) } },
            { line -> synchronized(s.log) { s.log.addLast(line.message.trim()); if (s.log.size > LOG_LINES) s.log.removeFirst() } },
            null,
        )
    }

    private fun ended(s: Session, session: FFmpegSession) {
        if (s.ffmpeg !== session) return
        s.ffmpeg = null
        s.appender?.finish()
        s.appender = null
        tick(s)
        val lines = synchronized(s.log) { s.log.toList().also { s.log.clear() } }
        ProviderRefusal.codeIn(lines)?.let { s.lastRefusal = it }
        record(s, "ffmpeg_exit", "exit=${session.returnCode.value}" +
            (if (s.restarting) " reason=watchdog_silence" else "") + (s.lastRefusal?.let { " refused=$it" } ?: ""))
        if (s.stoppedBy != null) return finish(s)
        val now = System.currentTimeMillis()
        val stopAt = s.info.stopAtMs
        if (stopAt != null && now >= stopAt) {
            s.stoppedBy = "schedule"
            return finish(s)
        }
        val delay = RecordingRetryPolicy.nextDelayMs(++s.attempt, s.lastGrowthAtMs, now)
        if (delay == null) {
            s.gaveUp = true
            s.stoppedBy = "gave_up"
            record(s, "gave_up", "phase=after_budget")
            return finish(s)
        }
        s.retry = worker.schedule({ launch(s) }, delay, TimeUnit.MILLISECONDS)
    }

    /**
     * Called on [worker] every [TICK_MS]: stats, and the stall restart. ffmpeg writes in bursts,
     * so the time since the last growth (or this part's launch) counts as recorded when it grows.
     */
    private fun tick(s: Session) {
        if (s.finalized || s.launchedAtMs == 0L) return
        val now = System.currentTimeMillis()
        val bytes = s.bytes()
        if (bytes > s.lastBytes) {
            s.recordedMs += now - maxOf(s.lastGrowthAtMs, s.launchedAtMs)
            s.lastGrowthAtMs = now
            s.lastBytes = bytes
            s.attempt = 0
        }
        ActiveRecordings.updateStats(s.id, bytes, s.recordedMs, (s.parts - 1).coerceAtLeast(0), s.ffmpeg == null)
        val running = s.ffmpeg
        if (running != null && !s.restarting && s.stoppedBy == null &&
            StallWatchdog.shouldRestart(now, s.launchedAtMs, s.lastGrowthAtMs)
        ) {
            s.restarting = true
            FFmpegKit.cancel(running.sessionId)
        }
    }

    /** Ends [s] for [by]: ffmpeg is cancelled and the outcome saved once it has exited. */
    private fun stop(s: Session, by: String) {
        if (s.stoppedBy != null) return
        s.stoppedBy = by
        s.retry?.cancel(false)
        val running = s.ffmpeg
        if (running != null) FFmpegKit.cancel(running.sessionId) else finish(s)
    }

    private fun finish(s: Session) {
        if (s.finalized) return
        s.retry?.cancel(false)
        runCatching { s.pipe?.stop() }
        tick(s)
        s.finalized = true
        val now = System.currentTimeMillis()
        val bytes = s.bytes()
        val stopAt = s.info.stopAtMs
        val outcome = RecordingOutcome(
            recordingId = s.id,
            scheduleId = s.info.scheduleId,
            recordedMs = s.recordedMs,
            windowMs = ((stopAt ?: now) - s.info.windowStartMs).coerceAtLeast(1L),
            bytes = bytes,
            resumes = (s.parts - 1).coerceAtLeast(0),
            gaveUp = s.gaveUp,
            lastRefusal = s.lastRefusal,
            stoppedBy = s.stoppedBy ?: "user",
            endedAtMs = now,
        )
        RecordingOutcomeStore.save(RecordingOutcomeStore.dirFor(applicationContext), outcome)
        ActiveRecordings.remove(s.id)
        sessions.remove(s.id)
        record(s, "stopped", "by=${outcome.stoppedBy} bytes=$bytes recorded_sec=${outcome.recordedMs / 1000} resumes=${outcome.resumes}")
        stopIfIdle()
    }

    private fun stopIfIdle() {
        // A destroyed service keeps its thread only until its last recording is saved.
        if (destroyed) { if (sessions.isEmpty()) worker.shutdown(); return }
        main.post {
            if (destroyed) return@post
            if (sessions.isEmpty()) {
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            } else {
                goForeground(activeTitles())
            }
        }
    }

    private fun record(s: Session, event: String, extra: String) =
        NativeEventLog.record(applicationContext, RecorderEventLine.format(event, s.info.scheduleId, s.info.channelName, s.id, extra))

    private fun activeTitles(): List<String> =
        ActiveRecordings.all().map { it.title ?: it.channelName ?: it.recordingId }

    private fun goForeground(titles: List<String>) {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Recordings", NotificationManager.IMPORTANCE_LOW).apply {
                    setSound(null, null)
                    setShowBadge(false)
                },
            )
        }
        val note: Notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(RecordingNotificationText.title(titles))
            .setSmallIcon(android.R.drawable.presence_video_online)
            .setOngoing(true)
            .setSilent(true)
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, note, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(NOTIFICATION_ID, note)
        }
    }

    override fun onDestroy() {
        destroyed = true
        sessions.values.forEach { s -> worker.execute { stop(s, "service_destroyed") } }
        worker.execute { stopIfIdle() }
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val ACTION_START = "com.tivra.recorder.START"
        const val ACTION_STOP = "com.tivra.recorder.STOP"
        const val FILE_NAME = "recording.ts"
        private const val CHANNEL_ID = "tivra_recording"
        private const val NOTIFICATION_ID = 7230
        private const val TICK_MS = 1_000L
        private const val LOG_LINES = 40
        private const val TAG = "TivraRecorder"

        /** Output folder of the newest recording in flight, or null when none records. */
        val currentOutputPath: String? get() = ActiveRecordings.latestPath()

        /**
         * A recordings folder on a secondary volume (an SD card or USB drive the app can write to
         * without a grant) that has more free space than [internalFreeBytes], or null when none
         * does. The folder is created when missing.
         */
        @JvmStatic
        fun adoptedRecordingsDirOrNull(ctx: Context, internalFreeBytes: Long): String? {
            val best = ctx.getExternalFilesDirs(null)
                .drop(1)
                .filterNotNull()
                .maxByOrNull { it.usableSpace }
                ?: return null
            if (best.usableSpace <= internalFreeBytes) return null
            val dir = File(best, "recordings")
            return if (dir.isDirectory || dir.mkdirs()) dir.absolutePath else null
        }

        /**
         * Removes the buffer folders an earlier run left under the buffer target's root; the
         * folders of live buffer sessions stay.
         */
        @JvmStatic
        fun sweepOrphanedBufferDirs(ctx: Context) {
            val root = runBlocking { sweepTarget(StorageManager.get(ctx))?.let { sweepRootPath(it) } } ?: return
            val live = BufferChannelHandler.sessions.values.map { it.scratchDir.absolutePath }.toSet()
            File(root).listFiles { f -> f.isDirectory && f.absolutePath !in live }?.forEach { it.deleteRecursively() }
        }
    }
}
