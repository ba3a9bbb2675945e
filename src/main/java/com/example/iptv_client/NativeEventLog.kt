package com.example.iptv_client

import android.content.Context
import android.util.Log
import java.io.File
import java.util.concurrent.Executors

/// Native-side diagnostics sink.
///
/// [record] does a `Log.i` and then only buffers the line; a
/// [NativeEventLogWriter] does the actual file read+rewrite on its own
/// background thread.
///
/// CAP: only the last [MAX_LINES] lines survive in the file, and the pending
/// queue drops its oldest lines once it holds [MAX_PENDING]; the writer then
/// records how many lines were dropped.
object NativeEventLog {
  const val MAX_LINES = 300
  const val MAX_PENDING = 500
  /// Default wait for [flushBlocking].
  const val CRASH_FLUSH_MS = 300L
  private const val TAG = "TivraNativeEvents"
  private const val FILE_NAME = "native_events.log"

  @Volatile private var appContext: Context? = null

  /// Remember the application context and bind the log file.
  fun init(context: Context) {
    val ctx = context.applicationContext
    // The first context wins; later init calls never replace it but still try to bind the file.
    if (appContext == null) appContext = ctx
    bindFile(appContext)
  }

  /// Log [line] through [Log.i] and buffer it for the file. Pure buffer on the
  /// caller's thread; the disk write happens on the writer's own thread. Never
  /// throws — diagnostics must not become part of the failure.
  fun record(context: Context?, line: String, nowMs: Long = System.currentTimeMillis()) {
    val ctx = context?.applicationContext ?: appContext
    // Always logged to logcat, even when no context is known yet.
    Log.i(TAG, line)
    if (ctx == null) return
    if (appContext == null) appContext = ctx
    try {
      bindFile(ctx)
      // Newlines become spaces so each entry stays one file line, e.g. nowMs 12345 and "a\nb" give
      // "12345|a b".
      writer.enqueue("$nowMs|${line.replace('\n', ' ')}")
    } catch (t: Throwable) {
      Log.w(TAG, "persist failed: ${t.message}")
    }
  }

  /// No-context variant; falls back to the context remembered by [init] or an
  /// earlier [record], and only logs to logcat when there is none.
  fun record(line: String) = record(null, line)

  /// Schedule a background write of lines already recorded. Never throws.
  fun requestFlush() {
    try {
      writer.requestFlush()
    } catch (_: Throwable) {
    }
  }

  /// Block up to [timeoutMs] until every line recorded before this call is on
  /// disk. True if persisted.
  fun flushBlocking(timeoutMs: Long = CRASH_FLUSH_MS): Boolean =
    try {
      writer.flushBlocking(timeoutMs)
    } catch (_: Throwable) {
      // Catches only exceptions; a timeout already comes back as false from the writer.
      false
    }

  /// Return and remove the persisted lines followed by the still-buffered ones.
  fun drain(context: Context): List<String> {
    return try {
      val ctx = context.applicationContext ?: context
      bindFile(ctx)
      writer.drainAll()
    } catch (t: Throwable) {
      Log.w(TAG, "drain failed: ${t.message}")
      emptyList()
    }
  }

  private fun bindFile(ctx: Context?) {
    // Binds once: the first non-null context fixes the path, and later contexts are ignored.
    if (ctx != null && writer.file == null) {
      writer.file = File(ctx.filesDir, FILE_NAME)
    }
  }

  /**
   * Daemon thread, so a queued write never keeps the process alive; unwritten lines may be lost at
   * exit.
   */
  private val writer = NativeEventLogWriter(
    Executors.newSingleThreadExecutor { r ->
      Thread(r, "TivraNativeEventsWriter").apply { isDaemon = true }
    },
  )

  // File helpers working on an explicit file, without logcat echo; the writer
  // appends through appendBatch.
  internal fun appendTo(file: File, entry: String, maxLines: Int = MAX_LINES) =
    appendBatch(file, listOf(entry), maxLines)

  internal fun appendBatch(file: File, entries: List<String>, maxLines: Int = MAX_LINES) {
    if (entries.isEmpty()) return
    // Blank lines are dropped on read, so the rewritten file holds only non-empty entries.
    val lines = if (file.exists()) ArrayList(file.readLines().filter { it.isNotBlank() }) else ArrayList<String>()
    lines.addAll(entries)
    // Keeps the newest maxLines, e.g. 298 existing plus 5 new with a cap of 300 drops the oldest
    // 3.
    val capped = if (lines.size > maxLines) lines.subList(lines.size - maxLines, lines.size) else lines
    val tmp = File(file.parentFile, file.name + ".tmp")
    // Writing a temp file and renaming it means a crash mid-write leaves the previous file intact.
    tmp.writeText(capped.joinToString("\n", postfix = "\n"))
    if (!tmp.renameTo(file)) {
      // When the rename fails, the file is overwritten in place so the lines are still kept.
      file.writeText(capped.joinToString("\n", postfix = "\n"))
      tmp.delete()
    }
  }

  internal fun drainFile(file: File): List<String> {
    if (!file.exists()) return emptyList()
    val events = file.readLines().filter { it.isNotBlank() }
    // Deleting makes each drain one-shot; a second drain returns nothing until new lines are
    // written.
    file.delete()
    return events
  }
}
