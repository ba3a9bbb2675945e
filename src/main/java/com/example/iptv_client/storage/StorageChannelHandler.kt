package com.example.iptv_client.storage

import android.content.Context
import android.util.Log

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Flutter ↔ Android bridge for storage operations. One MethodChannel
 * handles all storage actions, for example:
 *
 *  - getCurrentTarget(role)        → { type, displayName, freeBytes, totalBytes, available, ... }
 *  - setSafTarget(role)
 *  - setUsbTarget(role)
 *  - clearTarget(role)
 *  - testWrite(role)
 *  - walkTarget(role)
 *  - listStorageVolumes
 *
 * The handler owns the [StorageManager] singleton and dispatches work
 * off the platform thread.
 */
class StorageChannelHandler(
    private val ctx: Context,
    private val pipeBridge: PipeBridge,
    /** Launcher for the SAF folder picker. */
    private val safPickerLauncher: SafPickerLauncher,
) : MethodChannel.MethodCallHandler {

    /**
     * This must be assigned before first use, or reading it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var channel: MethodChannel
    val mgr: StorageManager = StorageManager.get(ctx)
    /**
     * SupervisorJob keeps one failed call from cancelling the others in flight, and the handler
     * logs any throwable that escapes a launch instead of letting it crash the process.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob() + CoroutineExceptionHandler { _, t -> Log.w(TAG, "uncaughtException: ${t.message}") })

    init {
        // Eager best-effort legacy-key migration; any failure is logged
        // instead of propagating out of the constructor.
        try { mgr.migrateLegacyTargetIfNeeded() } catch (t: Throwable) {
            Log.w(TAG, "migrateLegacyTargetIfNeeded (eager) threw: ${t.message}")
        }
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "getCurrentTarget" -> getCurrentTarget(call, result)
            "setSafTarget" -> setSafTarget(call, result)
            "setUsbTarget" -> setUsbTarget(call, result)
            "clearTarget" -> clearTarget(call, result)
            "testWrite" -> testWrite(call, result)
            "walkTarget" -> walkTarget(call, result)
            "listStorageVolumes" -> listStorageVolumes(result)
            "openSafPicker" -> openSafPicker(call, result)
            "readTargetFile" -> readTargetFile(call, result)
            "getExternalMediaUrl" -> getExternalMediaUrl(call, result)
            // Recording lifecycle.
            "getRecordingsDir" -> getRecordingsDir(call, result)
            "getLocalRecordingsDir" -> getLocalRecordingsDir(call, result)
            "listRecordings" -> listRecordings(call, result)
            "writeRecordingSidecar" -> writeRecordingSidecar(call, result)
            "getExternalPlaybackUrl" -> getExternalPlaybackUrl(call, result)
            "unregisterExternalRecording" -> unregisterExternalRecording(call, result)
            "deleteExternalRecording" -> deleteExternalRecording(call, result)
            // SMB network storage.
            "setSmbTarget" -> setSmbTarget(call, result)
            "restoreSmbTarget" -> restoreSmbTarget(call, result)
            "getSmbPasswordForSync" -> getSmbPasswordForSync(call, result)
            "testSmbConnection" -> testSmbConnection(call, result)
            "listSmbShares" -> listSmbShares(call, result)
            "listSmbFolders" -> listSmbFolders(call, result)
            // Reports whether the pipe bridge currently has an active handle.
            "hasActiveBufferConsumer" -> result.success(
                mapOf("active" to pipeBridge.hasActiveHandle())
            )
            else -> result.notImplemented()
        }
    }

    private fun getCurrentTarget(call: MethodCall, result: MethodChannel.Result) {
        // The role is read from the call on the calling thread before work moves to IO.
        val role = parseRole(call)
        scope.launch {
            try {
                val type = mgr.currentTargetType(role)
                val d = mgr.currentDescriptor(role)
                // A target is resolved only when a descriptor exists; without one, freeBytes and
                // totalBytes report -1 and available reports false.
                val target = if (d != null) mgr.activeTarget(role) else null
                val map = mutableMapOf<String, Any?>(
                    "type" to type,
                    "displayName" to (d?.displayName ?: ""),
                    "freeBytes" to (target?.getFreeBytes() ?: -1L),
                    "totalBytes" to (target?.getTotalBytes() ?: -1L),
                    "available" to (target?.isAvailable() ?: false),
                    // Most recent throughput cached by the target, or null.
                    "lastMbps" to target?.getLastMbps(),
                    // SMB-only: the negotiated dialect. Null for non-SMB targets.
                    "negotiatedSmbDialect" to
                        (target as? SmbStorageTarget)
                            ?.lastNegotiatedDialect,
                    // Whether an SMB password is stored for this role.
                    "hasPassword" to (type == "smb" && mgr.hasStoredSmbPassword(role)),
                )
                // Descriptor entries are merged last, so any key that d.toMap() shares with the
                // base map replaces the base value.
                if (d != null) map.putAll(d.toMap())
                // Flutter requires MethodChannel.Result to be answered on the platform thread, so
                // the reply hops back to Main from the IO scope.
                withContext(Dispatchers.Main) { result.success(map) }
            } catch (t: Throwable) {
                Log.w(TAG, "getCurrentTarget failed: ${t.message}")
                withContext(Dispatchers.Main) {
                    // A failure still answers with success and a minimal map, so the Dart side
                    // always gets the same base keys, with -1 and false meaning unknown or
                    // unavailable.
                    result.success(mapOf(
                        "type" to mgr.currentTargetType(role),
                        "displayName" to "",
                        "freeBytes" to -1L,
                        "totalBytes" to -1L,
                        "available" to false,
                    ))
                }
            }
        }
    }

    /**
     * Parse the `role` argument ("recordings" | "buffer") into a
     * [StorageRole]. Defaults to RECORDINGS when the argument is
     * missing or unknown.
     */
    private fun parseRole(call: MethodCall): StorageRole =
        when (call.argument<String>("role")) {
            "buffer" -> StorageRole.BUFFER
            else -> StorageRole.RECORDINGS
        }

    companion object {
        /**
         * 262144 bytes is 256 × 1024, or 256 KiB.
         */
        const val MAX_READ_FILE_BYTES = 262144
        private const val TAG = "TivraStorageCh"
        /**
         * Entries are lowercase and have no leading dot.
         */
        val DEFAULT_WALK_EXTENSIONS = setOf(
            "mkv", "mp4", "m4v", "avi",
            "mov", "wmv", "ts", "m2ts", "webm", "flv",
            "mpg", "mpeg", "vob", "3gp",
            "nfo", "jpg", "jpeg", "png", "srt", "ass", "ssa", "vtt",
        )

        @JvmStatic
        fun externalRecordingFilename(recordingId: String): String = "$recordingId.ts"
    }
}
