package com.example.iptv_client

import android.util.Log
import java.io.File
import java.util.concurrent.Executor
import java.util.concurrent.FutureTask

/// The non-blocking half of [NativeEventLog]: buffers lines in a bounded queue
/// and appends them to [file] on [executor]. The executor and the append
/// function are constructor parameters.
///
/// When the queue holds [maxPending] lines, the oldest is dropped and counted;
/// the next write records how many lines were lost.
class NativeEventLogWriter(
  private val executor: Executor,
  private val maxPending: Int = NativeEventLog.MAX_PENDING,
  private val maxLines: Int = NativeEventLog.MAX_LINES,
  private val append: (File, List<String>, Int) -> Unit = { f, b, n -> NativeEventLog.appendBatch(f, b, n) },
) {
  @Volatile var file: File? = null

  private val pending = ArrayDeque<String>()
  // Guarded by the pending monitor, like dropped; true while a write task is queued or about to
  // run.
  private var scheduled = false
  private var dropped = 0
  // Serializes file access between writePending and drainAll, so a drain never races an append.
  private val ioLock = Any()

  // True while the current thread is executing inside writePending; lets
  // flushBlocking write inline instead of queueing a task behind itself
  // (single-thread executor + blocking wait = self-deadlock otherwise).
  private val onWriter = ThreadLocal<Boolean>()

  /// Buffer [entry] and schedule a background write. Caller-thread cost is the
  /// deque ops only.
  fun enqueue(entry: String) {
    val wasScheduled = synchronized(pending) {
      // Drop-oldest: with maxPending 500, the 501st line evicts the first one and dropped becomes
      // 1.
      if (pending.size >= maxPending) {
        pending.removeFirst()
        dropped++
      }
      pending.addLast(entry)
      val was = scheduled
      if (!was) scheduled = true
      was
    }
    // Submits outside the lock, and only the caller that flipped scheduled from false submits.
    if (!wasScheduled) submit()
  }

  /// Schedule a write for lines already buffered, unless one is already
  /// scheduled or nothing is pending. Idempotent.
  fun requestFlush() {
    synchronized(pending) {
      if (scheduled || pending.isEmpty()) return
      scheduled = true
    }
    submit()
  }

  /// Write everything buffered before this call, blocking up to [timeoutMs].
  /// On the writer thread itself this flushes inline; elsewhere it queue-waits.
  /// Returns whether the write finished in time without failing.
  fun flushBlocking(timeoutMs: Long): Boolean {
    // Waiting on a task queued behind the running writer would only end at the timeout, so write
    // inline.
    if (onWriter.get() == true) {
      return writePending()
    }
    val task = FutureTask<Boolean> { writePending() }
    return try {
      executor.execute(task)
      // On timeout the task stays queued and still runs later; only the wait is abandoned.
      task.get(timeoutMs, java.util.concurrent.TimeUnit.MILLISECONDS)
    } catch (_: Throwable) {
      false
    }
  }

  /// Collect the persisted lines first (removing the file), then what is still
  /// buffered.
  fun drainAll(): List<String> =
    synchronized(ioLock) {
      val fileLines = file?.let { NativeEventLog.drainFile(it) } ?: emptyList()
      // File lines are older than buffered ones, so this order keeps the entries chronological.
      fileLines + takePending()
    }

  private fun submit() {
    try {
      executor.execute { writePending() }
    } catch (t: Throwable) {
      // Don't propagate; clear the flag so a later request can submit again
      // instead of `scheduled` staying stuck true.
      synchronized(pending) { scheduled = false }
      Log.w("TivraNativeEvents", "writer unavailable: ${t.javaClass.simpleName}")
    }
  }

  /// False when the append failed; the batch is then back at the head of the
  /// queue for the next write.
  private fun writePending(): Boolean {
    onWriter.set(true)
    var batch = emptyList<String>()
    try {
      synchronized(ioLock) {
        val target = file ?: run {
          // No destination yet: clear the flag so a later request can submit
          // again; the lines stay buffered.
          synchronized(pending) { scheduled = false }
          return true
        }
        batch = takePending()
        if (batch.isNotEmpty()) append(target, batch, maxLines)
      }
      return true
    } catch (t: Throwable) {
      synchronized(pending) { pending.addAll(0, batch) }
      Log.w("TivraNativeEvents", "persist failed: ${t.message}")
      return false
    } finally {
      // Reset in finally so the flag never leaks into later tasks on the same pooled thread.
      onWriter.set(false)
    }
  }

  /// Swap the pending deque out and reset the scheduled flag under the lock;
  /// prepends the drop summary if the queue overflowed since the last write, so
  /// the file records that lines were lost instead of looking complete.
  private fun takePending(): List<String> =
    synchronized(pending) {
      // Cleared inside the swap so the next enqueue after it schedules a fresh write.
      scheduled = false
      val batch = ArrayList<String>(pending.size + 1)
      if (dropped > 0) {
        batch.add("${System.currentTimeMillis()}|[NativeEventLog] dropped $dropped older lines (writer behind)")
        dropped = 0
      }
      batch.addAll(pending)
      pending.clear()
      batch
    }
}
