package com.example.iptv_client

import android.system.Os
import android.system.OsConstants
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

/**
 * Appends a part onto the original output path without rewriting existing
 * bytes: ffmpeg writes into a FIFO, and a drain thread copies it into the
 * target in append mode.
 */
class RecordingPartAppender(
    private val target: File,
    partIndex: Int,
) {
    val fifoPath: String = fifoPathFor(target, partIndex)
    @Volatile var bytesAppended: Long = 0
        private set
    private var thread: Thread? = null

    /** Create the FIFO + drain thread; false (logged) if that fails. */
    fun start(): Boolean {
        return runCatching {
            // mkfifo fails if the path already exists, so a leftover FIFO is removed first.
            File(fifoPath).delete()
            // 0600
            Os.mkfifo(fifoPath, 0b110_000_000)
            // Daemon, so a blocked drain never keeps the process alive.
            val t = Thread({ drain() }, "TivraRecAppend").apply { isDaemon = true }
            t.start(); thread = t
            true
        }.getOrElse { e ->
            Log.w(TAG, "mkfifo failed: ${e.message}")
            // Also removes a FIFO created before the thread failed to start.
            File(fifoPath).delete()
            false
        }
    }

    private fun drain() {
        runCatching {
            // Opening the FIFO for reading blocks until a writer opens it.
            FileInputStream(fifoPath).use { input ->
                FileOutputStream(target, /* append = */ true).use { output ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        val n = input.read(buf)
                        // End of stream arrives only once every writer has closed its end.
                        if (n < 0) break
                        output.write(buf, 0, n)
                        // Written only by the drain thread and volatile, so other threads read a
                        // current count.
                        bytesAppended += n
                    }
                }
            }
        }.onFailure { e -> Log.w(TAG, "append drain ended: ${e.message}") }
    }

    /** Wait for the drain to finish, then drop the FIFO. */
    fun finish(waitMs: Long = 5_000) {
        // If start never ran or failed, only the path is removed.
        val t = thread ?: run { cleanup(); return }
        if (t.isAlive) {
            // Opening and closing a writer lets a drain still waiting on the
            // FIFO see end of stream.
            runCatching {
                // Non-blocking, so this open fails rather than hangs when no reader holds the
                // FIFO. That error is ignored.
                val fd = Os.open(
                    fifoPath, OsConstants.O_WRONLY or OsConstants.O_NONBLOCK, 0,
                )
                Os.close(fd)
            }
            // The wait is bounded, and cleanup runs even if the drain is still alive.
            t.join(waitMs)
        }
        cleanup()
    }

    private fun cleanup() { File(fifoPath).delete() }

    companion object {
        private const val TAG = "TivraRecorder"

        /** The FIFO path for part [partIndex]'s append onto [target]. */
        fun fifoPathFor(target: File, partIndex: Int): String {
            // Without a parent directory the FIFO sits beside the target.
            val parent = target.parentFile
                ?: return target.path + ".resume-$partIndex.fifo"
            // The FIFO lives in the directory above the target's directory,
            // named after that directory.
            val root = parent.parentFile ?: parent
            // Example: target /a/rec1/out.ts, part 2, gives /a/.resume-rec1-2.fifo.
            return File(root, ".resume-${parent.name}-$partIndex.fifo").path
        }
    }
}
