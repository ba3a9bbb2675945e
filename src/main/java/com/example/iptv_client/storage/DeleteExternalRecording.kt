/*
 * Removes an external recording by unregistering it from the local streaming server, deleting its
 * media file and JSON sidecar on the active storage target, then replying to Flutter with whether
 * the media delete succeeded.
 */
package com.example.iptv_client.storage

import android.util.Log
import com.example.iptv_client.LocalStreamingServer
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class DeleteExternalRecording(
    private val recordingId: String,
    private val handler: StorageChannelHandler,
    private val result: MethodChannel.Result,
) {
    suspend operator fun invoke() {
        // Stays false when no target is active or when anything throws before the media delete
        // returns.
        var deleted = false
        try {
            LocalStreamingServer.unregisterExternalRecording(recordingId)
            val target = handler.mgr.activeTarget()
            if (target != null) {
                deleted = target.delete(StorageChannelHandler.externalRecordingFilename(recordingId))
                // Best-effort sidecar delete; a failure here doesn't change
                // the reported result.
                try {
                    target.delete("$recordingId.json")
                } catch (_: Throwable) {
                    // ignore
                }
            }
        } catch (e: Throwable) {
            // Failures are logged and swallowed, so the caller always gets a reply rather than an
            // error.
            Log.w("TivraStorageCh", "deleteExternalRecording($recordingId) failed: ${e.message}", e)
        }
        // The reply is sent on the main dispatcher, because Flutter method results are answered on
        // the platform thread.
        withContext(Dispatchers.Main) {
            DeleteExternalRecordingResult(result, deleted).invoke()
        }
    }
}
