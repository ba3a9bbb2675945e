package com.example.iptv_client

import android.content.Context
import com.example.iptv_client.storage.PipeBridge
import com.example.iptv_client.storage.PrefsLiveBufferCodecCache
import com.example.iptv_client.storage.StorageManager
import com.example.iptv_client.storage.StorageRole
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.runBlocking

/**
 * Handles the live buffer MethodChannel: one [RollingBufferSession] per buffer id, served by
 * [LocalStreamingServer] under `/buffer/<id>/`. The methods follow the session's members:
 * `start`, `isRunning`, `achievedMbps`, `currentManifestText` and `stop`.
 */
class BufferChannelHandler(
    private val context: Context,
    private val offMain: OffMainReplier = OffMainReplier.shared,
) : MethodChannel.MethodCallHandler {

    init {
        // The server serves a buffer id from the scratch folder of its live session.
        LocalStreamingServer.setBufferDirResolver { id -> sessions[id]?.scratchDir?.absolutePath }
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val bufferId = call.argument<String>("bufferId")
        if (bufferId.isNullOrBlank()) {
            result.error("INVALID_ARGS", "bufferId is required", null)
            return
        }
        when (call.method) {
            "start" -> {
                val url = call.argument<String>("url")
                val bufferMinutes = call.argument<Number>("bufferMinutes")?.toInt()
                if (url.isNullOrBlank() || bufferMinutes == null) {
                    result.error("INVALID_ARGS", "bufferId/url/bufferMinutes are required", null)
                    return
                }
                // The id names the loopback route, so one the route refuses could never be played.
                if (LocalStreamingServer.get().parseBufferRoute("/buffer/$bufferId/index.m3u8") == null) {
                    result.error("INVALID_ARGS", "bufferId must match [A-Za-z0-9_-]+", null)
                    return
                }
                offMain.run(result) { start(bufferId, url, bufferMinutes) }
            }
            "isRunning" -> result.success(sessions[bufferId]?.isRunning ?: false)
            "achievedMbps" -> result.success(sessions[bufferId]?.achievedMbps)
            "currentManifestText" -> result.success(sessions[bufferId]?.currentManifestText())
            // Stopping an unknown or already stopped id is a no-op.
            "stop" -> offMain.run(result) { stop(sessions.remove(bufferId)); null }
            else -> result.notImplemented()
        }
    }

    /** Starts a session for [bufferId], replacing a live one, and returns its playlist URL. */
    private fun start(bufferId: String, url: String, bufferMinutes: Int): String {
        stop(sessions.remove(bufferId))
        // A buffer target whose raw path takes the files holds the scratch folder; any other
        // target gets the stream through the pipe.
        val (pipeTarget, dir) = runBlocking {
            val target = maybeRouteTarget(StorageManager.get(context), StorageRole.BUFFER)
            if (target == null || maybeRouteShouldPipe(target)) target to null
            else null to bufferScratchExternalPath(target, bufferId)
        }
        val pipeBridge = PipeBridge.get(context)
        val codecCache = PrefsLiveBufferCodecCache(context)
        val session = if (dir == null) {
            RollingBufferSession(bufferId, url, pipeTarget, bufferMinutes, pipeBridge, codecCache = codecCache)
        } else {
            RollingBufferSession(bufferId, url, null, bufferMinutes, pipeBridge, codecCache = codecCache, scratchDir = File(dir))
        }
        session.start()
        sessions[bufferId] = session
        LocalStreamingServer.get()
        val port = LocalStreamingServer.activePort ?: error("streaming server has no port")
        return "http://127.0.0.1:$port/buffer/$bufferId/index.m3u8"
    }

    /**
     * Stops [session] and waits, at most 5 s, for its cleanup to remove the scratch folder, so that
     * a new session for the same id does not lose its files to that cleanup.
     */
    private fun stop(session: RollingBufferSession?) {
        session?.stop() ?: return
        val deadline = System.currentTimeMillis() + 5_000
        while (session.scratchDir.exists() && System.currentTimeMillis() < deadline) Thread.sleep(20)
    }

    companion object {
        /** Live sessions by buffer id, process-wide: they outlive an activity's handler. */
        internal val sessions = ConcurrentHashMap<String, RollingBufferSession>()
    }
}
