/*
 * Stand-in for ffmpeg-kit (com.antonkarpenko.ffmpegkit), which no registry serves: each command is
 * handed to the machine's `ffmpeg` binary. Real files, real return codes and real log lines; a
 * cancel really stops the process (return code 255, as ffmpeg-kit reports a cancel).
 */
package com.antonkarpenko.ffmpegkit

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

fun interface FFmpegSessionCompleteCallback {
    fun apply(session: FFmpegSession)
}

fun interface LogCallback {
    fun apply(log: Log)
}

fun interface StatisticsCallback {
    fun apply(statistics: Statistics)
}

class Statistics

class Log(val message: String)

class ReturnCode(val value: Int) {
    companion object {
        const val CANCEL = 255
    }
}

class FFmpegSession internal constructor(val sessionId: Long, val arguments: List<String>) {
    private val logList = java.util.Collections.synchronizedList(mutableListOf<Log>())
    @Volatile internal var process: Process? = null
    @Volatile internal var cancelled = false

    /** Set when ffmpeg has exited, before the complete callback. */
    @Volatile
    lateinit var returnCode: ReturnCode
        internal set

    val logs: List<Log> get() = synchronized(logList) { logList.toList() }

    internal fun addLog(log: Log) = logList.add(log)
}

object FFmpegKit {
    private val nextId = AtomicLong(1)
    private val sessions = ConcurrentHashMap<Long, FFmpegSession>()

    @JvmStatic
    fun executeAsync(
        command: String,
        completeCallback: FFmpegSessionCompleteCallback?,
        logCallback: LogCallback?,
        statisticsCallback: StatisticsCallback?,
    ): FFmpegSession {
        val session = FFmpegSession(nextId.getAndIncrement(), parseArguments(command))
        sessions[session.sessionId] = session
        Thread({ run(session, logCallback); sessions.remove(session.sessionId); completeCallback?.apply(session) },
            "ffmpegkit-${session.sessionId}").apply { isDaemon = true }.start()
        return session
    }

    @JvmStatic
    fun cancel(sessionId: Long) {
        val session = sessions[sessionId] ?: return
        session.cancelled = true
        // SIGTERM alone: ffmpeg finishes its output and exits, and its log is read to the end.
        // (Process.destroy would also close the log stream and end the session too early.)
        session.process?.toHandle()?.destroy()
    }

    private fun run(session: FFmpegSession, logCallback: LogCallback?) {
        val process = try {
            ProcessBuilder(listOf("ffmpeg", "-nostdin") + session.arguments)
                .redirectInput(ProcessBuilder.Redirect.from(File("/dev/null")))
                .redirectErrorStream(true)
                .start()
        } catch (e: Exception) {
            session.addLog(Log("ffmpeg failed to start: ${e.message}\n"))
            session.returnCode = ReturnCode(1)
            return
        }
        session.process = process
        if (session.cancelled) process.toHandle().destroy()
        process.inputStream.bufferedReader().forEachLine { line ->
            val log = Log(line + "\n")
            session.addLog(log)
            logCallback?.apply(log)
        }
        val code = process.waitFor()
        session.returnCode = ReturnCode(if (session.cancelled && code != 0) ReturnCode.CANCEL else code)
    }

    /** Splits a command line as ffmpeg-kit does: on spaces, with single or double quotes grouping. */
    internal fun parseArguments(command: String): List<String> {
        val args = mutableListOf<String>()
        val current = StringBuilder()
        var quote: Char? = null
        var inArg = false
        for (c in command) {
            when {
                quote != null && c == quote -> quote = null
                quote == null && (c == '"' || c == '\'') -> { quote = c; inArg = true }
                quote == null && c == ' ' -> {
                    if (inArg) args.add(current.toString())
                    current.clear(); inArg = false
                }
                else -> { current.append(c); inArg = true }
            }
        }
        if (inArg) args.add(current.toString())
        return args
    }
}
