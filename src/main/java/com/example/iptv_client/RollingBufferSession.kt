package com.example.iptv_client

import android.util.Log
import com.antonkarpenko.ffmpegkit.FFmpegKit
import com.antonkarpenko.ffmpegkit.FFmpegSession
import com.example.iptv_client.storage.InMemoryLiveBufferCodecCache
import com.example.iptv_client.storage.LiveBufferCodecCache
import com.example.iptv_client.storage.PipeBridge
import com.example.iptv_client.storage.PipeHandle
import com.example.iptv_client.storage.StorageRole
import com.example.iptv_client.storage.StorageTarget
import com.example.iptv_client.storage.channelKeyFromUrl
import java.io.File

/**
 * One rolling-HLS-buffer ffmpeg session bound to a channel.
 *
 * If ffmpeg exits with a non-zero code and no playlist on disk, the session
 * flips the cached `aacBsf` choice for the channel once and relaunches.
 * With a [target], ffmpeg also writes the stream into a [PipeBridge] FIFO that
 * is drained into `buffer_<bufferId>.ts` on that target.
 * `stop()` cancels ffmpeg, stops the pipe and cleans up the scratch dir.
 */
class RollingBufferSession(
    val bufferId: String,
    val url: String,
    val target: StorageTarget?,
    val bufferMinutes: Int,
    private val pipeBridge: PipeBridge,
    /**
     * FFmpeg runner seam. Runs the command asynchronously, calls `onComplete`
     * with the return code and returns the ffmpeg session id that `stop()`
     * later passes to `FFmpegKit.cancel`.
     */
    private val ffmpegRunner: (command: String, onComplete: (Int) -> Unit) -> Long =
        Companion::defaultFfmpegRunner,
    private val codecCache: LiveBufferCodecCache = InMemoryLiveBufferCodecCache(),
    /** Scratch dir the session writes HLS files into. */
    val scratchDir: File = File(System.getProperty("java.io.tmpdir") ?: "/tmp", "tivra-buffer-$bufferId")
) {

    /**
     * These are volatile because the ffmpeg completion callback and stop() can run on threads
     * other than the one that called start().
     */
    @Volatile private var ffmpegSessionId: Long? = null
    @Volatile private var pipeHandle: PipeHandle? = null
    @Volatile private var stopped = false

    /** True once ffmpeg has been launched and until `stop()`. */
    val isRunning: Boolean get() = ffmpegSessionId != null && !stopped

    /** Latest achieved Mbps from the PipeHandle, or null when no pipe is open. */
    val achievedMbps: Double? get() = pipeHandle?.achievedMbps

    fun start() {
        // `stopped` is never reset, so each session can start only once; a new session is needed
        // per channel start.
        check(!stopped) { "Cannot restart a stopped RollingBufferSession" }
        // Resumable, so the pipe takes the retry's output as a further part.
        pipeHandle = target?.let {
            pipeBridge.start(bufferId, it, "${StorageRole.BUFFER.prefix}$bufferId.ts", resumable = true)
        }

        // Prepare scratch dir + file paths.
        scratchDir.mkdirs()
        // The HLS muxer expands %06d into six zero-padded digits, e.g. seg-000042.ts.
        val segTemplate = File(scratchDir, "seg-%06d.ts").absolutePath
        val playlistPath = File(scratchDir, "index.m3u8").absolutePath

        // Cached aacBsf choice per channel; a cache miss defaults to true.
        val channelKey = channelKeyFromUrl(url)
        // This is captured by the launch closure, which limits relaunches to one per start()
        // however many times ffmpeg fails.
        var anyRetryFired = false

        fun launch(aacBsf: Boolean) {
            val bsfArgs = if (aacBsf) listOf("-bsf:a", "aac_adtstoasc") else emptyList()
            val protocolWhitelist = listOf(
                "-protocol_whitelist", "file,http,https,tcp,tls,crypto"
            )
            // Turn off the extension check for playlist inputs.
            val externalPlaylistPickyOverride = if (url.contains(".m3u8", ignoreCase = true)) {
                listOf("-extension_picky", "0")
            } else {
                emptyList()
            }
            // -rw_timeout and -analyzeduration are in microseconds (10 s and 5 s), and -probesize
            // is in bytes. Video is copied unchanged, while audio is re-encoded to 160k stereo AAC
            // with resampling to absorb timestamp gaps.
            val inputArgs = listOf(
                "-reconnect", "1",
                "-reconnect_streamed", "1",
                "-reconnect_delay_max", "5",
                "-rw_timeout", "10000000",
                "-probesize", "3000000",
                "-analyzeduration", "5000000",
                "-fflags", "+nobuffer",
                "-i", quotedUrl(url),
                "-c:v", "copy",
                "-c:a", "aac",
                "-b:a", "160k",
                "-ac", "2",
                "-af", "aresample=async=1"
            )
            // With 2-second segments and a 30-minute buffer, the list holds 900 entries, about
            // 1800 s. temp_file renames finished files so readers never see partial writes, and
            // delete_segments drops files that fall off the list.
            val common = listOf(
                "-f", "hls",
                "-hls_time", "2",
                "-hls_init_time", "1",
                "-hls_list_size", hlsListSize(bufferMinutes).toString(),
                "-hls_flags", "delete_segments+temp_file+omit_endlist+independent_segments",
                "-hls_segment_type", "mpegts",
                "-hls_segment_filename", "\"$segTemplate\"",
                "-hls_delete_threshold", "1",
                "\"$playlistPath\""
            )
            // The pipe's output copies the input streams; -y lets ffmpeg open the existing FIFO.
            val pipeArgs = pipeHandle?.let { listOf("-y", "-c", "copy", "-f", "mpegts", "\"${it.fifoPath}\"") }
                ?: emptyList()
            // Order matters to ffmpeg: the whitelist and input options must precede -i, and the
            // output options must precede the playlist path, which only the pipe's output follows.
            val cmd = (protocolWhitelist + externalPlaylistPickyOverride + inputArgs + bsfArgs + common + pipeArgs)
                .joinToString(" ")

            Log.i(TAG, "Starting ffmpeg HLS buffer (aacBsf=$aacBsf): $cmd")

            // The id is overwritten on each relaunch so stop() cancels the ffmpeg run that is
            // currently live.
            ffmpegSessionId = ffmpegRunner(cmd) { rc: Int ->
                Log.i(TAG, "ffmpeg buffer $bufferId completed rc=$rc")
                // Retry once, only when ffmpeg failed and never wrote a playlist;
                // an on-disk playlist means the session worked.
                val dead = rc != 0 && !anyRetryFired && !stopped && !File(playlistPath).exists()
                if (dead) {
                    anyRetryFired = true
                    val next = !aacBsf
                    // The flipped choice is cached before the retry, so later sessions for this
                    // channel start with it even if the retry also fails.
                    codecCache.putAacBsf(channelKey, next)
                    Log.w(
                        TAG,
                        "buffer $bufferId exited rc=$rc with no playlist — retry aacBsf=$next; cached $channelKey=$next"
                    )
                    launch(next)
                }
            }
        }
        launch(codecCache.getAacBsf(channelKey) ?: true)
    }

    fun stop() {
        if (stopped) return
        // This is set before cancelling so that the completion callback fired by the cancel sees
        // `stopped` and does not relaunch.
        stopped = true
        ffmpegSessionId?.let { id ->
            try {
                FFmpegKit.cancel(id)
                Log.i(TAG, "ffmpeg buffer session $id cancelled")
            } catch (t: Throwable) {
                Log.w(TAG, "Failed to cancel ffmpeg buffer session $id: ${t.message}")
            }
        }
        ffmpegSessionId = null
        try {
            pipeHandle?.stop()
        } catch (t: Throwable) {
            Log.w(TAG, "PipeHandle.stop failed: ${t.message}")
        }
        pipeHandle = null
        // Best-effort scratch-dir cleanup on a daemon thread so stop() returns quickly.
        val cleanupThread = Thread {
            try {
                // Bottom-up order deletes files before their directory, since deleting a non-empty
                // directory fails.
                scratchDir.walkBottomUp().forEach { it.delete() }
            } catch (t: Throwable) {
                Log.w(TAG, "scratchDir cleanup failed: ${t.message}")
            }
        }.apply {
            // Being a daemon, the cleanup thread never keeps the JVM alive at shutdown.
            isDaemon = true
            name = "TivraBufferCleanup-$bufferId"
        }
        cleanupThread.start()
    }

    fun playlistPath(): String = File(scratchDir, "index.m3u8").absolutePath
    fun segmentPath(segmentName: String): String = File(scratchDir, segmentName).absolutePath

    /** Read the currently-on-disk playlist text. Null if not yet written. */
    fun currentManifestText(): String? {
        val f = File(scratchDir, "index.m3u8")
        // ffmpeg may rename or delete the playlist between the exists check and the read, so a
        // failed read returns null.
        return if (f.exists()) runCatching { f.readText() }.getOrNull() else null
    }

    companion object {
        private const val TAG = "TivraBuffer"

        /** Number of 2-second segments covering the buffer, e.g. 30 minutes → 900. */
        @JvmStatic
        fun hlsListSize(bufferMinutes: Int): Int = (bufferMinutes * 60) / 2

        /**
         * Wraps a URL in double quotes for the FFmpegKit command string. Quote and
         * backslash characters are percent-encoded so the URL stays one argument.
         */
        private fun quotedUrl(value: String): String =
            "\"" + value.replace("\\", "%5C").replace("\"", "%22") + "\""

        /**
         * Production FFmpeg runner. Wraps `FFmpegKit.executeAsync` and fires
         * `onComplete(rc)` once ffmpeg has exited. Returns the ffmpeg session id
         * for the caller to later pass to `FFmpegKit.cancel(id)` on stop().
         */
        @JvmStatic
        fun defaultFfmpegRunner(
            command: String,
            onComplete: (Int) -> Unit
        ): Long {
            val sess: FFmpegSession = FFmpegKit.executeAsync(
                command,
                { session ->
                    val rc = session.returnCode.value
                    if (rc != 0) {
                        // Dump the last 40 ffmpeg log lines at WARN.
                        val logs = session.logs
                        // At most the last 40 entries are logged; with 25 entries, all 25 are
                        // logged.
                        val tail = if (logs.size > 40) logs.subList(logs.size - 40, logs.size) else logs
                        tail.forEach { entry ->
                            Log.w(TAG, "ffmpeg: ${entry.message.trimEnd()}")
                        }
                    }
                    // This fires for every return code, including a cancel; deciding whether to
                    // retry is left to the caller.
                    onComplete(rc)
                },
                { entry ->
                    Log.d(TAG, "ffmpeg: ${entry.message.trimEnd()}")
                },
                null
            )
            // executeAsync does not wait for ffmpeg, so the id is returned while the run is still
            // in progress.
            return sess.sessionId
        }
    }
}
