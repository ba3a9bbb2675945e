package com.example.iptv_client.storage

import android.content.Context
import android.system.ErrnoException
import android.system.Os
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Process-wide registry of active [PipeHandle]s keyed by consumer id.
 *
 * Each handle is backed by a FIFO in the app's cache dir; a [PipeWriterThread]
 * drains the FIFO into the destination opened through [StorageTarget].
 *
 * Thread-safe (`ConcurrentHashMap` for the handle registry, `@Volatile instance`
 * with double-checked locking on first get).
 */
class PipeBridge(
    private val ctx: Context,
    private val mkfifoFn: (String) -> Unit = ::defaultMkfifo,
) {
    /**
     * At most one handle per consumerId; each handle removes its own entry through onStopped.
     */
    private val handles = ConcurrentHashMap<String, RealPipeHandle>()

    init {
        // Remove FIFOs left behind by an earlier process.
        cleanupStaleFifos()
    }

    /**
     * Create a FIFO for [consumerId] and start the writer worker thread.
     *
     * Throws [IllegalArgumentException] if [consumerId] is blank or if a
     * handle for the same [consumerId] is already active, and
     * [IllegalStateException] if the FIFO can't be created.
     *
     * The returned [PipeHandle] is live until [PipeHandle.stop] is called.
     *
     * @param consumerId caller-provided identifier; must be unique among active handles.
     * @param target [StorageTarget] the worker opens its destination from.
     * @param outputFilename filename passed to `target.openOutputStream`.
     * @param resumable when true the worker reopens the FIFO for each producer
     *   part until the handle is stopping; when false one producer part ends
     *   the transfer.
     */
    fun start(
        consumerId: String,
        target: StorageTarget,
        outputFilename: String,
        resumable: Boolean = false,
    ): PipeHandle {
        require(consumerId.isNotBlank()) { "consumerId must be non-empty" }
        // A stopped handle has unregistered itself, so its consumerId can be passed to start
        // again.
        require(!handles.containsKey(consumerId)) {
            "PipeHandle for consumerId=$consumerId already active"
        }

        // A random name keeps FIFO paths distinct even when a consumerId is reused; the shared
        // prefix lets startup cleanup find leftovers.
        val fifoFile = File(ctx.cacheDir, "$FIFO_PREFIX${UUID.randomUUID()}")
        try {
            mkfifoFn(fifoFile.absolutePath)
        } catch (e: Throwable) {
            // Any mkfifo failure surfaces as IllegalStateException.
            throw IllegalStateException("mkfifo failed for ${fifoFile.absolutePath}: ${e.message}", e)
        }

        val handle = RealPipeHandle(
            consumerId = consumerId,
            fifoPath = fifoFile.absolutePath,
            onStopped = { handles.remove(consumerId) },
        )
        val worker = PipeWriterThread(
            fifoFile = fifoFile,
            target = target,
            outputFilename = outputFilename,
            handle = handle,
            resumable = resumable,
        )
        // The worker is attached before the handle is registered or started, so stop() on a
        // registered handle can always join it.
        handle.worker = worker
        handles[consumerId] = handle
        // Started last; the worker blocks in its FIFO open until a producer opens fifoPath for
        // writing.
        worker.start()
        return handle
    }

    /** Test/debug: whether any handle is active. */
    fun hasActiveHandle(): Boolean = handles.isNotEmpty()

    /**
     * Stop every currently-registered handle. Used by tests to flush state
     * between cases.
     */
    internal fun stopAllForTest() {
        // Copied to a list first because each stop() removes its own entry from handles.
        handles.values.toList().forEach { it.stop() }
    }

    private fun cleanupStaleFifos() {
        // Only files with the FIFO prefix in cacheDir are removed.
        val cacheDir = ctx.cacheDir
        // listFiles returns null if cacheDir can't be listed; nothing is deleted then.
        cacheDir.listFiles { file -> file.name.startsWith(FIFO_PREFIX) }?.forEach { it.delete() }
    }

    companion object {
        /**
         * Sizes in bytes: 4 MiB buffer on the FIFO side, 256 KiB on the destination side, 64 KiB
         * per read() call.
         */
        const val PIPE_READ_BUF = 4 * 1024 * 1024   // 4MB pipe-read buffer
        const val DEST_WRITE_BUF = 262144
        const val CHUNK = 65536
        /**
         * Total time stop() spends signalling EOF and joining before it interrupts the worker.
         */
        const val STOP_JOIN_TIMEOUT_MS = 5000L
        // Name prefix of the backing FIFO files in cacheDir.
        private const val FIFO_PREFIX = "tivra-pipe-"
        private const val TAG = "TivraPipeBridge"

        @Volatile
        private var instance: PipeBridge? = null

        @JvmStatic
        fun get(ctx: Context): PipeBridge {
            // Double-checked locking on the companion.
            instance?.let { return it }
            return synchronized(this) {
                // applicationContext keeps an Activity from being held for the process lifetime;
                // the ctx of later calls is ignored.
                instance ?: PipeBridge(ctx.applicationContext).also { instance = it }
            }
        }

        /**
         * Real `Os.mkfifo`; the default FIFO factory for [PipeBridge].
         */
        @JvmStatic
        fun defaultMkfifo(path: String) {
            try {
                Os.mkfifo(path, 0x1b0) // 0660: read/write for owner and group
            } catch (e: ErrnoException) {
                throw IllegalStateException("Os.mkfifo failed for $path: ${e.message}", e)
            }
        }
    }
}
