package com.example.iptv_client.storage

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.example.iptv_client.LocalStreamingServer
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

class StorageChannelHandler(
    private val mgr: StorageManager,
) : MethodChannel.MethodCallHandler {

    /**
     * SupervisorJob keeps one failed delete from cancelling the other coroutines in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    companion object {
        private const val TAG = "TivraStorageCh"

        // File name an external recording is stored under on the
        // active target; used to build the loopback URL.
        @JvmStatic
        fun externalRecordingFilename(recordingId: String): String = "$recordingId.ts"
    }

    lateinit var channel: MethodChannel

    /**
     * Registers a recording stored on the active SMB or SAF target with
     * the local streaming server and returns the resulting loopback URL.
     * Returns null when:
     *
     *  - There is no active target, or it is neither SMB nor SAF.
     *  - The recording's file is not in the target's listing.
     *  - The file's size is zero or unknown.
     */
    private suspend fun buildExternalPlaybackUrl(recordingId: String): String? {
        val target = mgr.activeTarget() ?: return null
        if (target !is SmbStorageTarget && target !is SafStorageTarget) {
            return null
        }
        val filename = externalRecordingFilename(recordingId)
        val entry = target.list().firstOrNull { it.name == filename }
        if (entry == null) {
            return null
        }
        val size = entry.sizeBytes
        // Zero and negative sizes are both rejected here.
        if (size <= 0L) {
            Log.w(TAG, "buildExternalPlaybackUrl: $filename has zero/unknown size")
            return null
        }
        // SMB targets get a random-access open (openAt) so a Range
        // seek lands at the right byte; any other target uses the
        // generic open+skip path. A failed SMB open also falls back
        // to open+skip, and that fallback is only logged once.
        var smbFallbackLogged = false
        // The server's callback type does not suspend, so each open bridges into the suspending
        // target calls with runBlocking and blocks the calling thread until the stream is ready.
        val openAt: (Long) -> java.io.InputStream = { startByte ->
            when (target) {
                is SmbStorageTarget -> try {
                    runBlocking {
                        target.openAt(filename, startByte)
                    }
                } catch (smbErr: Throwable) {
                    // This flag is captured once per registration and shared by every later openAt
                    // call, so only the first SMB failure for this recording is logged.
                    if (!smbFallbackLogged) {
                        smbFallbackLogged = true
                        Log.w(TAG,
                            "buildExternalPlaybackUrl: SMB random-access open failed for " +
                                "$filename (${smbErr.message}); falling back to open+skip",
                            smbErr)
                    }
                    openWithSkip(target, filename, startByte)
                }
                else -> openWithSkip(target, filename, startByte)
            }
        }
        return LocalStreamingServer.registerExternalRecording(
            recordingId = recordingId,
            totalBytes = size,
            openAt = openAt,
        )
    }

    /**
     * Generic open+skip fallback. Used by:
     *
     *  - Targets without a random-access open (anything but SMB).
     *  - SMB targets when their `openAt` throws.
     *
     * Opens the file from the start and skips forward to `startByte`
     * via `InputStream.skip`; stops skipping as soon as the stream
     * reports that it skipped nothing.
     */
    private fun openWithSkip(
        target: StorageTarget,
        filename: String,
        startByte: Long,
    ): java.io.InputStream {
        val raw = runBlocking { target.open(filename) }
        if (startByte > 0L) {
            var remaining = startByte
            while (remaining > 0L) {
                val skipped = raw.skip(remaining)
                // A stream at end of file keeps returning 0 from skip, so without this break the
                // loop would never end. In that case the stream is returned short of startByte.
                // For example, startByte 1000 might skip 600 and then 400, leaving 0.
                if (skipped <= 0L) break
                remaining -= skipped
            }
        }
        return raw
    }

    private fun unregisterExternalRecording(call: MethodCall, result: MethodChannel.Result) {
        val recordingId = (call.arguments as? Map<*, *>)?.get("recordingId") as? String
        if (!recordingId.isNullOrBlank()) {
            LocalStreamingServer.unregisterExternalRecording(recordingId)
        }
        // This reports success even when recordingId is missing or blank.
        result.success(mapOf("success" to true))
    }

    private fun deleteExternalRecording(call: MethodCall, result: MethodChannel.Result) {
        val recordingId = (call.arguments as? Map<*, *>)?.get("recordingId") as? String
        if (recordingId.isNullOrBlank()) {
            result.success(mapOf("success" to false, "error" to "recordingId missing"))
            return
        }
        // The result is answered later from the coroutine, and this handler returns right away.
        scope.launch { deleteRecordingAsync(recordingId, result) }
    }

    private fun emitChange(map: Map<String, Any?>) {
        // Events raised before channel is assigned are dropped rather than throwing on the
        // lateinit access.
        if (!::channel.isInitialized) return
        val main = Handler(Looper.getMainLooper())
        // Flutter channel calls must run on the platform main thread, so calls from other threads
        // are posted to its looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            channel.invokeMethod("onTargetChanged", map)
        } else {
            main.post { channel.invokeMethod("onTargetChanged", map) }
        }
    }

    private suspend fun emitCurrentTarget(role: StorageRole) {
        try {
            val type = mgr.currentTargetType(role)
            val descriptor = mgr.currentDescriptor(role)
            // Without a descriptor, no target is opened, so the sizes report -1 and available
            // reports false.
            val target = if (descriptor != null) mgr.activeTarget(role) else null
            val map = mutableMapOf<String, Any?>(
                "role" to role.name.lowercase(),
                "type" to type,
                "displayName" to (descriptor?.displayName ?: ""),
                "freeBytes" to (target?.getFreeBytes() ?: -1L),
                "totalBytes" to (target?.getTotalBytes() ?: -1L),
                "available" to (target?.isAvailable() ?: false),
                // Last-known throughput in megabits per second; null
                // when there is no target or no value yet.
                "lastMbps" to target?.lastMbps,
                // SMB-only: the negotiated dialect, null for other
                // targets or when no SMB target is active.
                "negotiatedSmbDialect" to (target as? SmbStorageTarget)?.lastNegotiatedDialect,
                // Whether an SMB password is stored for this role;
                // always false for non-SMB targets.
                "hasPassword" to (
                    type == "smb" && mgr.hasStoredSmbPassword(role)
                ),
            )
            // Descriptor fields are added last, so they replace any key above that has the same
            // name.
            descriptor?.let { map.putAll(it.toMap()) }
            withContext(Dispatchers.Main) {
                emitChange(map)
            }
        } catch (e: Throwable) {
            // Failures are only logged, and no onTargetChanged event is sent for this role.
            Log.w(TAG, "emitCurrentTarget failed: ${e.message}")
        }
    }
}
