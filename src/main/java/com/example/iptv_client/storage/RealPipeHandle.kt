package com.example.iptv_client.storage

import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import android.util.Log
import java.io.File
import java.io.FileOutputStream

class RealPipeHandle(
    override val consumerId: String,
    override val fifoPath: String,
    private val onStopped: () -> Unit,
) : PipeHandle {
    @Volatile
    override var bytesWritten: Long = 0

    @Volatile
    override var failure: String? = null

    @Volatile
    override var achievedMbps: Double? = null

    @Volatile
    internal var worker: PipeWriterThread? = null

    /**
     * Set by stop() before EOF is signalled so a resumable worker leaves its loop instead of
     * reopening the FIFO.
     */
    @Volatile
    internal var stopping = false

    // Written by the caller, read on the writer thread via markFailure.
    @Volatile
    override var onFailure: ((String) -> Unit)? = null

    // Also called from the PipeWriterThread uncaughtExceptionHandler.
    internal fun markFailure(reason: String) {
        failure = reason
        // Runs on the writer thread; an exception thrown by the callback escapes run() and reaches
        // the uncaught handler.
        onFailure?.invoke(reason)
    }

    internal fun markClean() {}

    // Open and immediately close the FIFO's write end without writing, so a
    // reader blocked in open() proceeds and then sees EOF.
    private fun signalEofToWorker() {
        try {
            // O_NONBLOCK makes open fail with ENXIO instead of hanging when no reader has the FIFO
            // open.
            val fd = Os.open(fifoPath, OsConstants.O_WRONLY or OsConstants.O_NONBLOCK, 0)
            Os.close(fd)
            return
        } catch (e: ErrnoException) {
            // Open failed (e.g. ENXIO when no reader is attached); nothing to signal.
        } catch (e: Throwable) {
            // Fall back to a blocking open on a daemon thread, waiting at most 1s.
            val thread = Thread({
                try {
                    FileOutputStream(fifoPath).close()
                } catch (e: Throwable) {
                    // best-effort
                }
            }, "TivraPipeEof")
            thread.isDaemon = true
            thread.start()
            // The join bound keeps stop() from hanging, and as a daemon a still-blocked thread
            // won't keep the process alive.
            thread.join(1_000L)
        }
    }

    @Throws(InterruptedException::class)
    override fun stop() {
        stopping = true
        val w = worker
        if (w != null && w.isAlive) {
            // Keep signalling EOF until the worker exits or the
            // STOP_JOIN_TIMEOUT_MS deadline passes.
            val deadline = System.currentTimeMillis() + PipeBridge.STOP_JOIN_TIMEOUT_MS
            while (w.isAlive) {
                val remaining = deadline - System.currentTimeMillis()
                if (remaining <= 0L) break
                signalEofToWorker()
                // Retried each second because a signal is lost if the worker hasn't reached its
                // FIFO open yet and the open fails with ENXIO.
                w.join(minOf(1_000L, remaining))
            }
            if (w.isAlive) {
                Log.w(
                    "TivraPipeBridge",
                    "Worker for $consumerId did not exit in ${PipeBridge.STOP_JOIN_TIMEOUT_MS / 1000}s; interrupting",
                )
                // Last resort; the FIFO is still deleted and the id unregistered whether or not
                // the worker exits.
                w.interrupt()
            }
        }
        try {
            File(fifoPath).delete()
        } catch (e: Throwable) {
            // best-effort FIFO cleanup
        }
        // Unregistering last keeps the consumerId reserved until the FIFO is gone.
        onStopped()
    }
}
