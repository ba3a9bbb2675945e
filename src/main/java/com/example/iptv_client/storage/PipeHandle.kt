package com.example.iptv_client.storage

/**
 * A live FIFO transport created by [PipeBridge.start]: a producer writes bytes
 * to [fifoPath] and a worker thread pumps them into a [StorageTarget]
 * destination.
 *
 * @property consumerId caller-provided ID for logging + debugging
 */
interface PipeHandle {
    /**
     * Also names the worker thread ("TivraPipeWriter-<id>") and keys the registry, so a second
     * start with the same id fails until stop() runs.
     */
    val consumerId: String

    /** Absolute path of the backing FIFO inside `Context.getCacheDir()`. */
    val fifoPath: String

    /** Running count of bytes written to the destination [java.io.OutputStream]. */
    val bytesWritten: Long

    /**
     * Failure reason set by the worker thread on abnormal teardown (I/O
     * exception, crash). Null on a clean exit.
     */
    val failure: String?

    /**
     * Optional callback invoked with the failure reason when the worker
     * fails. Called on the worker thread, so it should be cheap.
     */
    var onFailure: ((String) -> Unit)?

    /**
     * Achieved throughput in megabits per second, updated as bytes arrive and
     * on a clean exit once the transfer has run longer than half a second;
     * null until then.
     */
    val achievedMbps: Double?

    /**
     * Signal EOF to the worker and wait for it to exit, interrupting it if it
     * doesn't exit in time; then delete the FIFO and unregister the handle.
     */
    @Throws(InterruptedException::class)
    fun stop()
}
