package com.example.iptv_client

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import android.os.Debug
import android.os.Process
import android.os.StatFs
import android.os.SystemClock
import android.util.Base64
import android.util.Log
import androidx.annotation.RequiresApi
import java.io.File

/**
 * Leaves a diagnostic trail behind when the process dies.
 *
 * Three independent sources:
 *
 *  1. A Java-level [installCrashHandler] that writes uncaught exceptions to a file
 *     synchronously and chains to the previously installed handler.
 *  2. [markActivityDestroyed], which stamps a marker file with the pid, time and
 *     whether the activity was finishing.
 *  3. [exitInfo], which reads `ActivityManager.getHistoricalProcessExitReasons()` (API 30+).
 */
object ExitDiagnostics {

    private const val TAG = "TivraExitInfo"
    private const val CRASH_FILE = "diagnostics/java_crash.log"
    private const val DESTROYED_FILE = "diagnostics/activity_destroyed.json"

    /** Max lines kept in a trace excerpt. */
    private const val TRACE_MAX_LINES = 60
    /** Upper bound on how many trace bytes are drained just to count the total size. */
    private const val TRACE_COUNT_CAP = 16777216L
    /** How much of an ANR trace is kept. */
    private const val ANR_TRACE_MAX_BYTES = 512 * 1024
    /** How much of the newest native crash tombstone is kept. */
    private const val TOMBSTONE_MAX_BYTES = 1024 * 1024
    /** Read size for the start of every other trace, and the text-check sample size. */
    private const val TRACE_HEAD_BYTES = 8 * 1024
    /** Defensive cap on the java_crash.log file size — a crash loop must not fill storage. */
    private const val MAX_CRASH_FILE_BYTES = 32 * 1024
    /** Max stack-trace characters embedded in the crash file. */
    private const val MAX_STACK_CHARS = 8 * 1024
    private const val MB = 1024 * 1024L

    @Volatile
    private var handlerInstalled = false

    /**
     * Installs a Thread.UncaughtExceptionHandler that writes the stack trace to a file and then
     * forwards to the previously-installed handler, or kills the process if there was none.
     * Idempotent.
     */
    fun installCrashHandler(context: Context) {
        // The flag is set before the install attempt, so a failed install is not retried on a
        // later call.
        if (handlerInstalled) return
        handlerInstalled = true
        try {
            // The handler lives for the whole process, so it holds the application context rather
            // than the caller's, which may be an activity.
            val app = context.applicationContext ?: context
            // Captured before replacing it, so the chain forwards to the old handler and never to
            // this one.
            val prev = Thread.getDefaultUncaughtExceptionHandler()
            Thread.setDefaultUncaughtExceptionHandler { thread, error ->
                try {
                    writeCrash(app, thread, error)
                } catch (_: Throwable) {
                    // Never let the crash handler itself crash.
                }
                // Flush pending native log writes before handing off to prev.
                try {
                    // Runs before handing off to prev, because the old handler may end the process
                    // and drop unflushed native log lines.
                    NativeEventLog.flushBlocking(NativeEventLog.CRASH_FLUSH_MS)
                } catch (_: Throwable) {}
                if (prev != null) {
                    prev.uncaughtException(thread, error)
                } else {
                    // With no earlier handler nothing else ends the process. System.exit(10) only
                    // runs if the kill has not already taken effect.
                    Process.killProcess(Process.myPid())
                    System.exit(10)
                }
            }
        } catch (t: Throwable) {
            // Best-effort only — never block startup.
            Log.w(TAG, "crash handler not installed: ${t.javaClass.simpleName}")
        }
    }

    private fun writeCrash(ctx: Context, thread: Thread, error: Throwable) {
        val file = File(ctx.filesDir, CRASH_FILE)
        file.parentFile?.mkdirs()
        // Strictly bounded: repeated crashes would otherwise grow the file forever.
        if (file.exists() && file.length() > MAX_CRASH_FILE_BYTES) file.delete()
        var stack = error.stackTraceToString()
        if (stack.length > MAX_STACK_CHARS) {
            // A 20,000-char trace keeps its first 8,192 chars plus the marker.
            stack = stack.substring(0, MAX_STACK_CHARS) + "\n…(truncated)"
        }
        file.appendText(
            buildString {
                append("uncaught at=").append(System.currentTimeMillis())
                append(" pid=").append(Process.myPid())
                append(" thread=").append(thread.name).append('\n')
                append(stack).append('\n')
            },
        )
    }

    /** Requests a native log flush and stamps the marker file with pid, timestamp and finishing flag. */
    fun markActivityDestroyed(context: Context, finishing: Boolean) {
        NativeEventLog.requestFlush()
        try {
            val file = File(context.filesDir, DESTROYED_FILE)
            file.parentFile?.mkdirs()
            val at = System.currentTimeMillis()
            // Overwrites rather than appends, so only the latest destroy is on record.
            file.writeText("{\"pid\":${Process.myPid()},\"at\":$at,\"finishing\":$finishing}")
        } catch (_: Throwable) {}
    }

    /**
     * Returns the most recent exit-info entries for this package (between 1 and 10).
     * Entries are empty on pre-R devices and on any exception.
     */
    fun exitInfo(context: Context, max: Int): Map<String, Any?> {
        val sdk = Build.VERSION.SDK_INT
        if (sdk < Build.VERSION_CODES.R) {
            return mapOf(
                "sdk" to sdk,
                "supported" to false,
                "pid" to Process.myPid(),
                "entries" to emptyList<Map<String, Any?>>(),
            )
        }
        // 0 or a negative value becomes 1, and 50 becomes 10.
        val cap = max.coerceIn(1, 10)
        val entries: List<Map<String, Any?>> = try {
            readExitInfos(context, cap)
        } catch (t: Throwable) {
            Log.w(TAG, "exit reasons unavailable: ${t.javaClass.simpleName}: ${t.message}")
            emptyList()
        }
        return mapOf(
            "sdk" to sdk,
            "supported" to true,
            "pid" to Process.myPid(),
            "entries" to entries,
        )
    }

    @RequiresApi(Build.VERSION_CODES.R)
    private fun readExitInfos(context: Context, cap: Int): List<Map<String, Any?>> {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            ?: return emptyList()
        // pid 0 asks for all processes of the package. Entries come back newest first, so the
        // first native crash seen is the newest.
        val raw = am.getHistoricalProcessExitReasons(context.packageName, 0, cap)
        val out = ArrayList<Map<String, Any?>>(raw.size)
        // Only one 1 MB tombstone is kept even when several native crashes are listed.
        var keepNextTraceIsFirst = true
        for (info in raw) {
            try {
                // Keep the full tombstone only for the newest native crash.
                val keepTrace = keepNextTraceIsFirst &&
                    info.reason == ApplicationExitInfo.REASON_CRASH_NATIVE
                // Cleared before toMap, so an entry that then fails still uses up the single
                // tombstone slot.
                if (keepTrace) keepNextTraceIsFirst = false
                out.add(toMap(info, keepTrace))
            } catch (_: Throwable) {
                // Skip a single malformed entry but keep the rest.
            }
        }
        return out
    }

    @RequiresApi(Build.VERSION_CODES.R)
    private fun toMap(info: ApplicationExitInfo, keepTombstone: Boolean): Map<String, Any?> {
        val m = HashMap<String, Any?>()
        m["reason"] = info.reason
        m["description"] = info.description ?: ""
        m["status"] = info.status
        m["importance"] = info.importance
        m["pssKb"] = info.pss
        m["rssKb"] = info.rss
        m["timestamp"] = info.timestamp
        m["pid"] = info.pid
        m["processName"] = info.processName

        // ANR and native-crash exits carry a trace via traceInputStream.
        if (info.reason == ApplicationExitInfo.REASON_ANR ||
            info.reason == ApplicationExitInfo.REASON_CRASH_NATIVE
        ) {
            try {
                readTrace(info, m, keepTombstone)
            } catch (t: Throwable) {
                m["traceError"] = t.javaClass.simpleName
            }
        }
        return m
    }

    @RequiresApi(Build.VERSION_CODES.R)
    private fun readTrace(info: ApplicationExitInfo, m: HashMap<String, Any?>, keepTombstone: Boolean) {
        // With no trace stream the entry gets no trace fields at all, not even traceBytes.
        val stream = info.traceInputStream ?: return
        stream.use { ins ->
            val isAnr = info.reason == ApplicationExitInfo.REASON_ANR
            val headSize = traceHeadSize(isAnr, keepTombstone)
            val head = ByteArray(headSize)
            var got = 0
            // read() may return fewer bytes than asked, so loop until the head is full or the
            // stream ends.
            while (got < headSize) {
                val n = ins.read(head, got, headSize - got)
                if (n < 0) break
                got += n
            }
            // If the head was filled, drain the rest (up to TRACE_COUNT_CAP) only to count
            // the total size; just the head is kept.
            var total = got.toLong()
            // A head that is not full means the stream already ended, so got is the total.
            if (got == headSize) {
                val drain = ByteArray(8192)
                // The last read can overshoot the cap by up to 8,191 bytes, so traceBytes can
                // reach 16 MB + 8,191.
                while (total < TRACE_COUNT_CAP) {
                    val n = ins.read(drain)
                    if (n < 0) break
                    total += n.toLong()
                }
            }
            m["traceBytes"] = total
            val bytes = head.copyOf(got)
            val text = textTraceFields(bytes, total, isAnr)
            if (text != null) {
                m.putAll(text)
            } else {
                // Binary trace content: only a kept tombstone is retained, base64-encoded.
                m["traceBinary"] = true
                // An empty head never reaches here as text, since looksLikeText rejects it. This
                // guard keeps an empty tombstone from producing an empty base64 field.
                if (keepTombstone && got > 0) {
                    m["traceBase64"] = Base64.encodeToString(bytes, Base64.NO_WRAP)
                    // Only the head was retained.
                    if (total > got) m["traceTruncated"] = true
                }
            }
        }
    }

    /**
     * Shapes a text trace into fields: an excerpt of the first lines and, for ANRs, the
     * whole retained text. Returns null when the sample doesn't look like text.
     */
    internal fun textTraceFields(bytes: ByteArray, total: Long, isAnr: Boolean): Map<String, Any?>? {
        // The text check and the excerpt use at most the first 8 KB. The ANR text below uses the
        // whole head, up to 512 KB.
        val sample = if (bytes.size > TRACE_HEAD_BYTES) bytes.copyOf(TRACE_HEAD_BYTES) else bytes
        if (!looksLikeText(sample)) return null
        val fields = HashMap<String, Any?>()
        fields["traceExcerpt"] = String(sample, Charsets.UTF_8).lineSequence()
            .take(TRACE_MAX_LINES).joinToString("\n")
        if (isAnr) {
            fields["traceText"] = String(bytes, Charsets.UTF_8)
            // Set when the stream was longer than the retained head, e.g. a 600 KB ANR trace keeps
            // 512 KB.
            if (total > bytes.size) fields["traceTruncated"] = true
        }
        return fields
    }

    /** Text when non-empty and at most 1% of the bytes are control characters. */
    private fun looksLikeText(bytes: ByteArray): Boolean {
        if (bytes.isEmpty()) return false
        val controls = bytes.count {
            val value = it.toInt() and 0xff
            // Tab, LF, VT, FF and CR (0x09..0x0d) and every byte of 0x80 and above count as text,
            // so UTF-8 passes.
            value < 0x09 || (value in 0x0e..0x1f)
        }
        // An 8,192-byte sample tolerates up to 81 control bytes, since 82 * 100 exceeds 8,192.
        return controls * 100 <= bytes.size
    }

    /** Runtime and system memory snapshot, sizes in MB, plus the last trim level seen. */
    fun memorySnapshot(context: Context): Map<String, Any?> {
        val out = HashMap<String, Any?>()
        try {
            val rt = Runtime.getRuntime()
            // Used heap is the allocated total minus its free part, not the heap limit.
            out["javaHeapMb"] = (rt.totalMemory() - rt.freeMemory()) / MB
            out["nativeHeapMb"] = Debug.getNativeHeapAllocatedSize() / MB
            out["uptimeMs"] = SystemClock.elapsedRealtime() - Process.getStartElapsedRealtime()

            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            if (am != null) {
                val info = ActivityManager.MemoryInfo()
                am.getMemoryInfo(info)
                out["availMb"] = info.availMem / MB
                out["lowMemory"] = info.lowMemory
                out["thresholdMb"] = info.threshold / MB
                out["totalMb"] = info.totalMem / MB
                out["memoryClassMb"] = am.memoryClass
                out["largeMemoryClassMb"] = am.largeMemoryClass
                out["lowRamDevice"] = am.isLowRamDevice
            }
            val trim = lastTrimLevel
            if (trim >= 0) {
                out["lastTrimLevel"] = trim
                out["lastTrimName"] = trimLevelName(trim)
                // elapsedRealtime keeps counting through deep sleep and ignores wall-clock
                // changes.
                out["lastTrimAgoMs"] = SystemClock.elapsedRealtime() - lastTrimAtElapsed
            }
        } catch (_: Throwable) {
            // Diagnostics must never block work.
        }
        return out
    }

    /** Basic device facts: ABIs, RAM and data partition space. Excludes build fingerprints and hardware ids. */
    fun deviceDiagnostics(context: Context): Map<String, Any?> {
        val out = HashMap<String, Any?>()
        try {
            out["abis"] = Build.SUPPORTED_ABIS.joinToString(",")
        } catch (_: Throwable) {}
        try {
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            if (am != null) {
                val info = ActivityManager.MemoryInfo()
                am.getMemoryInfo(info)
                out["totalMb"] = info.totalMem / MB
                out["lowRamDevice"] = am.isLowRamDevice
            }
        } catch (_: Throwable) {}
        try {
            val stat = StatFs(context.filesDir.path)
            out["dataFreeMb"] = stat.availableBytes / MB
            out["dataTotalMb"] = stat.totalBytes / MB
        } catch (_: Throwable) {}
        return out
    }

    /** Last onTrimMemory level seen this process, + when. -1 means none since launch. */
    @Volatile private var lastTrimLevel: Int = -1
    @Volatile private var lastTrimAtElapsed: Long = 0

    /**
     * These match the ComponentCallbacks2 TRIM_MEMORY_* values. Any other level still gets a
     * readable name.
     */
    fun trimLevelName(level: Int): String = when (level) {
        20 -> "UI_HIDDEN"
        40 -> "BACKGROUND"
        60 -> "MODERATE"
        80 -> "COMPLETE"
        5 -> "RUNNING_MODERATE"
        10 -> "RUNNING_LOW"
        15 -> "RUNNING_CRITICAL"
        else -> "LEVEL_$level"
    }

    /**
     * Record the most recent onTrimMemory level + a memory snapshot into the native
     * event log.
     */
    fun noteTrim(context: Context, level: Int, foreground: Boolean) {
        try {
            lastTrimLevel = level
            lastTrimAtElapsed = SystemClock.elapsedRealtime()
            // Pull a quick memorySnapshot for the log line.
            val snap = memorySnapshot(context)
            NativeEventLog.record(
                context,
                "[Lifecycle] onTrimMemory ${trimLevelName(level)}($level) " +
                    "${if (foreground) "foreground" else "background"} " +
                    "avail=${snap["availMb"]}MB low=${snap["lowMemory"]} " +
                    "heap=${snap["javaHeapMb"]}MB native=${snap["nativeHeapMb"]}MB",
            )
        } catch (_: Throwable) {
            // Diagnostic instrumentation must never break the host.
        }
    }

    /**
     * Bytes to keep from a trace file's head: a kept native tombstone gets TOMBSTONE_MAX_BYTES,
     * an ANR gets ANR_TRACE_MAX_BYTES, anything else TRACE_HEAD_BYTES.
     */
    internal fun traceHeadSize(isAnr: Boolean, keepTombstone: Boolean): Int = when {
        // keepTombstone is checked first. It is only ever true for native crashes, so an ANR
        // always gets the 512 KB size.
        keepTombstone -> TOMBSTONE_MAX_BYTES
        isAnr -> ANR_TRACE_MAX_BYTES
        else -> TRACE_HEAD_BYTES
    }
}
