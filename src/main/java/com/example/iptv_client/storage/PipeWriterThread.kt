package com.example.iptv_client.storage

import android.util.Log
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import kotlinx.coroutines.runBlocking

/**
 * Background worker that drains a FIFO file into the [java.io.OutputStream]
 * returned by `StorageTarget.openOutputStream(outputFilename)`.
 *
 * The destination is opened first; the FIFO is then opened for read, which
 * blocks until the producer opens its write end. Bytes are pumped until EOF,
 * then the destination is flushed. In resumable mode the FIFO is reopened for
 * each producer part until the handle is stopping. The running throughput is
 * published beside the byte count; on a clean exit the destination is closed
 * and the final throughput is reported; any error is reported
 * through the handle's failure. The FIFO file is deleted at the end.
 */
class PipeWriterThread(
    private val fifoFile: File,
    private val target: StorageTarget,
    private val outputFilename: String,
    private val handle: RealPipeHandle,
    private val resumable: Boolean = false,
) : Thread("TivraPipeWriter-${handle.consumerId}") {
    init {
        // Set in init so it is in place before start(). run() catches Throwable, so this is
        // reached only if its catch or finally code throws, for example an onFailure callback.
        uncaughtExceptionHandler =
            Thread.UncaughtExceptionHandler { _, t ->
                // A Throwable escaping run(): mark the handle so the caller
                // sees the failure.
                Log.e("TivraPipeBridge", "Worker for ${handle.consumerId} died: ${t.message}", t)
                handle.markFailure("writer_crashed: ${t.message}")
            }
    }

    override fun run() {
        // The clock starts before the destination and FIFO opens, so the throughput figure
        // includes waiting for the producer.
        val started = System.currentTimeMillis()
        var bytes = 0L
        Log.i("TivraPipeBridge", "WORKER START id=${handle.consumerId} fifo=${fifoFile.absolutePath} → $outputFilename")
        try {
            Log.d("TivraPipeBridge", "Opening destination OutputStream for $outputFilename …")
            val outputStream =
                runBlocking { target.openOutputStream(outputFilename) }
            Log.d("TivraPipeBridge", "Destination OutputStream OPEN; now opening FIFO for read (will block until ffmpeg opens for write)")
            var sessionPart = 0
            var firstRead = false
            // use closes the destination on a clean exit and also when a read or write throws.
            BufferedOutputStream(outputStream, PipeBridge.DEST_WRITE_BUF).use { dest ->
                val buf = ByteArray(PipeBridge.CHUNK)
                // Resumable sessions reopen the FIFO reader for each producer
                // part; the destination stays open across parts.
                do {
                    // Opening the FIFO for read blocks until a writer opens it; stop() frees this
                    // open with an empty open and close of the write end.
                    BufferedInputStream(FileInputStream(fifoFile), PipeBridge.PIPE_READ_BUF).use { reader ->
                        Log.d("TivraPipeBridge", "FIFO open for read (writer part $sessionPart connected)")
                        while (true) {
                            // Returns -1 only after every writer has closed the FIFO.
                            val n = reader.read(buf)
                            if (n == -1) break
                            if (!firstRead) {
                                Log.d("TivraPipeBridge", "First $n bytes received from FIFO; forwarding to destination")
                                firstRead = true
                            }
                            dest.write(buf, 0, n)
                            bytes += n
                            // Published after each chunk so readers of the volatile fields see
                            // progress and the running rate mid-transfer.
                            handle.bytesWritten = bytes
                            val sec = (System.currentTimeMillis() - started) / 1000.0
                            if (sec > 0.5) handle.achievedMbps = (bytes.toDouble() * 8.0) / 1_000_000.0 / sec
                        }
                    }
                    Log.d("TivraPipeBridge", "FIFO EOF after $bytes bytes (part $sessionPart); flushing destination")
                    dest.flush()
                    // stop() sets stopping before it signals EOF, so a resumable loop ends after
                    // the part that EOF closes.
                    sessionPart++
                } while (resumable && !handle.stopping)
            }
            val elapsedSec = (System.currentTimeMillis() - started) / 1000.0
            // Skip the throughput estimate for runs of half a second or less,
            // where it would be meaningless.
            if (elapsedSec > 0.5) {
                // Example: 50,000,000 bytes in 4 s gives 400,000,000 bits / 1,000,000 / 4 = 100
                // Mbps.
                val mbps = (bytes.toDouble() * 8.0) / 1_000_000.0 / elapsedSec
                target.lastMbps = mbps
                handle.achievedMbps = mbps
            }
            Log.i("TivraPipeBridge", "WORKER CLEAN EXIT id=${handle.consumerId} bytes=$bytes elapsed=${"%.2f".format(elapsedSec)}s")
            handle.markClean()
        } catch (e: Throwable) {
            // The byte count tells an open failure (0 bytes) apart from a
            // mid-stream drop.
            Log.w(
                "TivraPipeBridge",
                "Worker for ${handle.consumerId} failed after $bytes bytes: ${e.message}",
                e,
            )
            handle.markFailure(e.message ?: "unknown_write_error")
        } finally {
            try {
                // stop() also deletes this path; File.delete returns false rather than throwing
                // when the file is already gone.
                fifoFile.delete()
            } catch (e: Throwable) {
                // best-effort FIFO cleanup
            }
        }
    }
}
