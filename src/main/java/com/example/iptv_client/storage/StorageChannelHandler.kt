package com.example.iptv_client.storage

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.StatFs
import android.util.Log
import com.example.iptv_client.LocalStreamingServer
import com.example.iptv_client.RecordingForegroundService

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.security.MessageDigest
import java.util.Locale

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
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
    private lateinit var channel: MethodChannel

    /** Called by MainActivity before the handler receives any call. */
    fun setChannel(channel: MethodChannel) {
        this.channel = channel
    }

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
            // Migration, snapshot and restart.
            "prepareMigration" -> {
                val role = parseRole(call)
                mgr.prepareMigration(role)
                result.success(null)
            }
            "commitMigration" -> {
                val role = parseRole(call)
                val uri = call.argument<String>("uri")
                // The tree's persistable grant is taken before it is saved, as setSafTarget does.
                if (uri != null) ctx.contentResolver.takePersistableUriPermission(
                    Uri.parse(uri),
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
                )
                mgr.commitMigration(role, uri)
                result.success(null)
            }
            "abortMigration" -> {
                val role = parseRole(call)
                mgr.abortMigration(role)
                result.success(null)
            }
            "clearMigration" -> {
                mgr.clearMigration()
                result.success(null)
            }
            "checkQuota" -> {
                scope.launch {
                    val role = parseRole(call)
                    val quota = quotaCheck.quotaSnapshotMap(role)
                    withContext(Dispatchers.Main) { result.success(quota) }
                }
            }
            "getLastSnapshot" -> result.success(mgr.currentTargetMap(StorageRole.DB))
            "restartProcessGracefully" -> {
                // The barrier starts before the kill is scheduled.
                mgr.startRestartLaunchBarrier()
                // Defaults to 300 ms when delayMs is absent.
                val delay = call.argument<Int>("delayMs") ?: 300
                Handler(Looper.getMainLooper())
                    .postDelayed({
                        // A failed restart is only logged, because the reply has already been sent by then.
                        try {
                            StorageManager.restartProcessByKillSelf(ctx, 0)
                        } catch (t: Throwable) {  Log.w("StorageCh",
                            "self-kill restart failed: ${t.message}")
                        }
                    }, delay.toLong())
                // waitedMs is 0 because this reply goes out at once, before the delayed kill runs.
                result.success(mapOf(
                    "stoppingScheduled" to true,
                    "restartScheduled" to true,
                    "mainKillScheduled" to true,
                    "waitedMs" to 0,
                    "cancelReason" to null,
                    "stopErrors" to emptyList<String>(),
                ))
            }
            "getStorageSnapshot" -> result.success(
                StorageSnapshot(
                    availableTypes = mgr.availableTargetTypes(),
                    current = mgr.currentTargetMap(StorageRole.DB),
                    recommendedType = mgr.recommendedTargetType(),
                ).toMap()
            )
            "hasPrivateFallback" -> result.success(mgr.hasPrivateFallback())
            "getRolePolicies" -> result.success(StorageRole.values().map { rolePolicyMap(it) })
            "migrateRole" -> migrateRole(call, result)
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
                    "lastMbps" to target?.lastMbps,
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
     * Parse the `role` argument ("recordings" | "buffer" | "db") into a
     * [StorageRole]. Defaults to RECORDINGS when the argument is
     * missing or unknown.
     */
    internal fun parseRole(call: MethodCall): StorageRole =
        when (call.argument<String>("role")) {
            "buffer" -> StorageRole.BUFFER
            "db" -> StorageRole.DB
            else -> StorageRole.RECORDINGS
        }

    private val quotaCheck = QuotaCheck(mgr)

    /** What a role may use and what it uses now, as getRolePolicies lists it. */
    private fun rolePolicyMap(role: StorageRole): Map<String, Any?> = mapOf(
        "role" to role.name.lowercase(),
        "prefix" to role.prefix,
        "canUseSmb" to mgr.canUseSmb(role),
        "type" to mgr.currentTargetType(role),
    )

    /**
     * Moves the role onto the SAF tree `uri` in the three migration steps: the current
     * configuration is kept aside, the new target is set and, when it is usable, committed; when
     * it is not, the kept configuration comes back. Replies `{ success, error }`, then emits the
     * role's target.
     */
    private fun migrateRole(call: MethodCall, result: MethodChannel.Result) {
        val role = parseRole(call)
        val uri = call.argument<String>("uri")
        if (uri.isNullOrEmpty()) {
            result.success(mapOf("success" to false, "error" to "uri missing"))
            return
        }
        val displayName = call.argument<String>("displayName") ?: "USB drive"
        mgr.prepareMigration(role)
        scope.launch {
            val error = try {
                ctx.contentResolver.takePersistableUriPermission(
                    Uri.parse(uri),
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
                )
                mgr.setSafTarget(role, uri, displayName)
                if (mgr.activeTarget(role)?.isAvailable() == true) null else "target not available"
            } catch (t: Throwable) {
                t.message ?: "unknown"
            }
            if (error == null) mgr.commitMigration(role, null) else mgr.abortMigration(role)
            withContext(Dispatchers.Main) {
                result.success(mapOf("success" to (error == null), "error" to error))
            }
            emitCurrentTarget(role)
        }
    }

    private fun setSafTarget(call: MethodCall, result: MethodChannel.Result) {
        val role = parseRole(call)
        val args = call.arguments as? Map<*, *>
        val uriString = args?.get("uriString") as? String
        // Falls back to a fixed label when the caller sends no display name.
        val displayName = args?.get("displayName") as? String ?: "USB drive"
        // A null or empty uriString is answered synchronously with success=false rather than an error,
        // so callers must check the "success" key.
        if (uriString.isNullOrEmpty()) {
            result.success(mapOf("success" to false, "error" to "uriString missing"))
            return
        }
        // Every path below replies exactly once, always via Dispatchers.Main, whichever dispatcher the
        // scope uses.
        scope.launch {
            try {
                // SAF URI 의 읽기/쓰기 영구 권한을 확보한 뒤 대상으로 등록한다.
                ctx.contentResolver.takePersistableUriPermission(
                    Uri.parse(uriString),
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
                )
                mgr.setSafTarget(role, uriString, displayName)
                val target = mgr.activeTarget(role)
                val available = target?.isAvailable() ?: false
                // A null target counts as unavailable, and the new registration is cleared so an unusable
                // target does not stay active for the role.
                if (!available) {
                    // 등록된 대상을 사용할 수 없으면 해제하고 실패를 알린다.
                    mgr.clearTarget(role)
                    withContext(Dispatchers.Main) {
                        result.success(mapOf("success" to false, "error" to "target not available"))
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        result.success(mapOf("success" to true))
                    }
                    // Emitted only after the reply, and only when the target is available.
                    emitCurrentTarget(role)
                }
            } catch (e: Throwable) {
                // Any failure, including a refused persistable permission, becomes success=false carrying
                // the exception message.
                Log.w("TivraStorageCh", "setSafTarget failed: " + e.message)
                withContext(Dispatchers.Main) {
                    result.success(mapOf("success" to false, "error" to e.message))
                }
            }
        }
    }

    // ── USB methods ───────────────────────────────────────────────────────

    @Suppress("UNCHECKED_CAST")
    private fun setUsbTarget(call: MethodCall, result: MethodChannel.Result) {
        val role = parseRole(call)
        val args = call.arguments as? Map<String, Any?>
        val uuid = args?.get("volumeUuid") as? String
        val displayName = args?.get("displayName") as? String ?: "USB drive"

        if (uuid.isNullOrEmpty()) {
            // Failures go back through result.success as a map with success false, never through
            // result.error, so the caller always reads the same map shape.
            result.success(mapOf("success" to false, "error" to "volumeUuid missing"))
            return
        }
        scope.launch {
            try {
                // Probe each candidate root and keep the first one that
                // accepts a raw write. If none does, report a failure and
                // leave the current target untouched.
                var chosen: String? = null
                var firstError: String? = null
                for (candidate in UsbDirectStorageTarget.ROOT_CANDIDATES) {
                    val probe = UsbDirectDescriptor(uuid, candidate, displayName)
                    val target = UsbDirectStorageTarget(ctx, probe)
                    val ok = try {
                        target.isRawWritable()
                    } catch (t: Throwable) {
                        // A probe that throws counts as not writable and the loop moves on; its
                        // message is kept for the failure reply.
                        firstError = t.message; false
                    }
                    Log.i("TivraStorageCh", "setUsbTarget: probe $candidate on $uuid → $ok")
                    if (ok) { chosen = candidate; break }
                }
                if (chosen == null) {
                    withContext(Dispatchers.Main) {
                        result.success(mapOf(
                            "success" to false,
                            "error" to (firstError
                                ?: "no writable directory found on this USB drive"),
                        ))
                    }
                    return@launch
                }
                mgr.setUsbTarget(role, uuid, chosen, displayName)
                Log.i("TivraStorageCh", "setUsbTarget: bound uuid=$uuid root=$chosen role=$role")
                // Flutter requires MethodChannel.Result to be answered on the main thread, so
                // every reply from this coroutine switches to Dispatchers.Main.
                withContext(Dispatchers.Main) {
                    result.success(mapOf("success" to true, "error" to null))
                }
                // This runs only after the success reply is sent, so the call completes before the
                // new target is emitted.
                emitCurrentTarget(role)
            } catch (t: Throwable) {
                Log.w("TivraStorageCh", "setUsbTarget failed: ${t.message}")
                withContext(Dispatchers.Main) {
                    result.success(mapOf("success" to false, "error" to (t.message ?: "unknown error")))
                }
            }
        }
    }

    // ── SMB methods ───────────────────────────────────────────────────────

    @Suppress("UNCHECKED_CAST")
    private fun setSmbTarget(call: MethodCall, result: MethodChannel.Result) {
        val role = parseRole(call)
        // This role check comes before argument parsing, so roles that cannot use SMB get this
        // error even with valid arguments.
        if (!mgr.canUseSmb(role)) {
            result.success(mapOf(
                "success" to false,
                "error" to "SMB is not supported for the live buffer",
            ))
            return
        }
        val args = call.arguments as? Map<String, Any?> ?: run {
            result.success(mapOf("success" to false, "error" to "bad args"))
            return
        }
        // Missing or non-string fields become empty strings; only server and share must be
        // non-blank, and an empty username or password is passed on.
        val server   = (args["server"]   as? String) ?: ""
        val share    = (args["share"]    as? String) ?: ""
        val subPath  = (args["subPath"]  as? String) ?: ""
        val username = (args["username"] as? String) ?: ""
        var password = (args["password"] as? String) ?: ""

        if (server.isBlank() || share.isBlank()) {
            result.success(mapOf("success" to false, "error" to "server and share are required"))
            return
        }
        // Sentinel value: reuse the password already stored for this role.
        if (password == KEEP_EXISTING_PASSWORD) {
            // The sentinel is resolved here, before the coroutine starts; with no stored password
            // for the role, an empty string is used.
            password = mgr.peekStoredSmbPasswordOrEmpty(role)
        }
        // The share is checked (and the sub-folder made) before it is saved.
        scope.launch { setSmbTargetInternal(server, share, subPath, username, password, role, result) }
    }

    private fun restoreSmbTarget(call: MethodCall, result: MethodChannel.Result) {
        val role = parseRole(call)
        if (!mgr.canUseSmb(role)) {
            result.success(mapOf(
                "success" to false,
                "error" to "SMB is not supported for the live buffer",
            ))
            return
        }
        // A null from parse means the map was unusable; this path has no sentinel handling, so the
        // password is used as given.
        val args = SmbRestoreArgs.parse(call.arguments as? Map<*, *>)
        if (args == null) {
            result.success(mapOf("success" to false, "error" to "bad args"))
            return
        }
        scope.launch {
            try {
                mgr.setSmbTarget(
                    role,
                    args.server,
                    args.share,
                    args.subPath,
                    args.username,
                    args.password,
                )
                Log.i("TivraStorageCh", "restoreSmbTarget: restored role=$role ($args)")
                withContext(Dispatchers.Main) {
                    result.success(mapOf("success" to true, "error" to null))
                }
                emitCurrentTarget(role)
            } catch (t: Throwable) {
                Log.w("TivraStorageCh", "restoreSmbTarget failed: ${t.message}")
                withContext(Dispatchers.Main) {
                    result.success(mapOf("success" to false, "error" to (t.message ?: "unknown error")))
                }
            }
        }
    }

    /** Returns the active SMB password for background sync, or null when target is not SMB. */
    private fun getSmbPasswordForSync(call: MethodCall, result: MethodChannel.Result) {
        val role = parseRole(call)
        val t = mgr.currentTargetType(role)
        // Any type other than "smb" answers null; an SMB target with no stored password answers an
        // empty string, not null.
        if (t != "smb") {
            result.success(mapOf("password" to null))
            return
        }
        result.success(mapOf("password" to mgr.peekStoredSmbPasswordOrEmpty(role)))
    }

    /**
     * Map a raw SMB failure to a message safe to show the user. Unrecognised
     * messages are returned as they are.
     */
    internal fun smbErrorForUser(e: Throwable, subPath: String): String {
        // A null message maps to "unknown". The branches are checked in order and the first match
        // wins, so a message containing both "Access is denied" and "timed out" is reported as access
        // denied.
        val raw = e.message ?: return "unknown"
        return when {
            // A blank subPath means the lookup failed at the share itself, not at a sub-folder.
            raw.contains("cannot find the file", ignoreCase = true) ||
                raw.contains("cannot find the path", ignoreCase = true) ||
                raw.contains("network name cannot be found", ignoreCase = true) ->
                if (subPath.isBlank()) "Share not found — check the share name"
                else "Folder \"$subPath\" not found on the share — check the sub-folder"
            raw.contains("Access is denied", ignoreCase = true) ->
                "Access denied — the account can't read that folder"
            raw.contains("Logon failure", ignoreCase = true) ||
                raw.contains("bad password", ignoreCase = true) ->
                "Sign-in failed — check the username and password"
            raw.contains("Failed to connect", ignoreCase = true) ||
                raw.contains("timed out", ignoreCase = true) ->
                "Could not reach the server — check the address and that the NAS is on"
            else -> raw
        }
    }

    /**
     * List the share names on an SMB server with the given credentials.
     * Replies `{ error, reason }` when the arguments are missing.
     */
    private fun listSmbShares(call: MethodCall, result: MethodChannel.Result) {
        // Bad arguments are reported through success with an error map rather than result.error, so
        // the Dart side always receives a map.
        val args = call.arguments as? Map<*, *> ?: run {
            result.success(mapOf("error" to "bad args", "reason" to "unknown"))
            return
        }
        val server = (args["server"] as? String).orEmpty()
        val username = (args["username"] as? String).orEmpty()
        val password = (args["password"] as? String).orEmpty()
        scope.launch { listSmbSharesTask(server, username, password, result, this@StorageChannelHandler) }
    }

    /**
     * List folders under (server, share) starting at subPath.
     */
    private fun listSmbFolders(call: MethodCall, result: MethodChannel.Result) {
        val args = call.arguments as? Map<*, *> ?: run {
            result.success(mapOf("error" to "bad args", "reason" to "unknown"))
            return
        }
        val target = explicitSmbTarget(args) ?: run {
            result.success(mapOf("error" to "server and share are required", "reason" to "unknown"))
            return
        }
        val rootPath = (args["subPath"] as? String).orEmpty()
        scope.launch { result.listSmbFolders(target, this@StorageChannelHandler, rootPath) }
    }

    /**
     * One-shot SMB connectivity test for the typed server, share and credentials.
     * A password equal to [KEEP_EXISTING_PASSWORD] means "use the stored password"
     * for `role`.
     */
    private fun testSmbConnection(call: MethodCall, result: MethodChannel.Result) {
        val role = parseRole(call)
        val args = call.arguments as? Map<*, *> ?: run {
            // This reply uses the `{ success, error }` shape of the connection test, unlike the `{
            // error, reason }` shape of the listing handlers.
            result.success(mapOf("success" to false, "error" to "bad args"))
            return
        }
        val server = args["server"] as? String ?: ""
        val share = args["share"] as? String ?: ""
        val subPath = (args["subPath"] as? String).orEmpty()
        val username = args["username"] as? String ?: ""
        var password = args["password"] as? String ?: ""
        // Edit-flow "keep existing password": the sentinel means "test with what's saved".
        if (password == KEEP_EXISTING_PASSWORD) password = mgr.peekStoredSmbPasswordOrEmpty(role)
        scope.launch { runSmbConnectionTest(server, share, subPath, username, password, result) }
    }

    /** Clear the role's target, reply, then emit the current target. */
    private fun clearTarget(call: MethodCall, result: MethodChannel.Result) {
        val role = parseRole(call)
        scope.launch {
            mgr.clearTarget(role)
            // The reply goes out on the main thread, and only then is the new target emitted, so the
            // caller gets its answer before the update.
            withContext(Dispatchers.Main) { result.success(mapOf("ok" to true)) }
            emitCurrentTarget(role)
        }
    }

    /**
     * Benchmark write throughput to the role's currently-configured target.
     *
     * Arg shape: `durationSec: int` (defaults to 5).
     */
    private fun testWrite(call: MethodCall, result: MethodChannel.Result) {
        val role = parseRole(call)
        val args = call.arguments as? Map<*, *>
        // A durationSec that is not an Int falls back to 5.
        val dur = (args?.get("durationSec") as? Int) ?: 5
        // Refuse while the buffer pipe holds an active handle on the target.
        if (pipeBridge.hasActiveHandle()) {
            result.success(
                mapOf(
                    "success" to false,
                    "mbps" to 0.0,
                    "bytesWritten" to 0,
                    "error" to "Buffer is using this target — stop it first.",
                ),
            )
            return
        }
        scope.launch {
            val tr = mgr.testWrite(role, dur)
            withContext(Dispatchers.Main) {
                result.success(
                    mapOf(
                        "success" to tr.success,
                        "mbps" to tr.mbps,
                        "bytesWritten" to tr.bytesWritten,
                        "error" to tr.error,
                    ),
                )
            }
            emitCurrentTarget(role)
        }
    }

    /**
     * Launch SAF's folder picker. Optional `volumeUuid` arg seeds the picker's start
     * location to that volume's root.
     *
     * Result map: `{ launched: bool }`.
     */
    private fun openSafPicker(call: MethodCall, result: MethodChannel.Result) {
        val args = call.arguments as? Map<*, *>
        val volumeUuid = args?.get("volumeUuid") as? String
        // SAF's initialUri hint shape: `content://com.android.externalstorage.documents/document/<uuid>:`
        // Left null when no uuid is given.
        val initialUri = volumeUuid?.let { "content://com.android.externalstorage.documents/document/$it%3A" }
        val launched = safPickerLauncher.launch(initialUri)
        result.success(mapOf("launched" to launched))
    }

    /**
     * List mounted storage volumes with display name, uuid, and whether TIVRA already
     * holds a persisted SAF grant for the volume.
     *
     * Entry shape: `{
     *   uuid: String?,
     *   name: String,
     *   path: String?,
     *   freeBytes: int,
     *   isRemovable: bool,
     *   isInternal: bool,
     *   hasGrant: bool,
     *   grantUri: String?
     * }`
     *
     * Replies with an empty list on any failure.
     */
    private fun listStorageVolumes(result: MethodChannel.Result) {
        try {
            val sm = ctx.getSystemService(Context.STORAGE_SERVICE) as android.os.storage.StorageManager
            // Grants are read once and then matched against every volume in the loop.
            val grantedUris = ctx.contentResolver.persistedUriPermissions.map { it.uri.toString() }
            val out: MutableList<Map<String, Any?>> = mutableListOf()
            for (vol in sm.storageVolumes) {
                val directory = vol.directory
                val free = if (directory != null) {
                    // A free size of -1 means unknown, either because the volume has no directory or because
                    // StatFs threw.
                    try { StatFs(directory.path).availableBytes } catch (_: Throwable) { -1L }
                } else {
                    -1L
                }
                val uuid = vol.uuid
                // Each grant is tested alone, so the first grant URI matching this volume can be returned
                // with the entry.
                val matchingGrant = grantedUris.firstOrNull { volumeUuidHasGrant(uuid, listOf(it)) }
                out.add(
                    mapOf(
                        "uuid" to uuid,
                        "name" to (vol.getDescription(ctx) ?: "Storage"),
                        "path" to directory?.path,
                        "freeBytes" to free,
                        "isRemovable" to vol.isRemovable,
                        "isInternal" to (vol.isPrimary && !vol.isRemovable),
                        "hasGrant" to (matchingGrant != null),
                        "grantUri" to matchingGrant,
                    ),
                )
            }
            result.success(out)
        } catch (t: Throwable) {
            Log.w(TAG, "listStorageVolumes failed: ${t.message}", t)
            // Any failure yields an empty list instead of an error, so the caller always gets a list.
            result.success(emptyList<Map<String, Any?>>())
        }
    }

    /**
     * Walk the target up to `maxDepth` levels deep (default 4) and return matching file
     * entries. `extensions` filters by lower-cased extension; missing or empty falls back
     * to [DEFAULT_WALK_EXTENSIONS].
     */
    private fun walkTarget(call: MethodCall, result: MethodChannel.Result) {
        // Missing arguments act as an empty map, so all defaults apply.
        val args = call.arguments as? Map<*, *> ?: emptyMap<String, Any?>()
        val maxDepth = (args["maxDepth"] as? Int) ?: StorageTarget.DEFAULT_WALK_DEPTH
        // Extensions are lower-cased with Locale.ROOT so the matching does not depend on the device
        // locale. Non-string items are dropped, and if nothing is left the defaults are used.
        val extensions = (args["extensions"] as? List<*>)
            ?.filterIsInstance<String>()
            ?.map { it.lowercase(Locale.ROOT) }
            ?.toSet()
            ?.ifEmpty { DEFAULT_WALK_EXTENSIONS }
            ?: DEFAULT_WALK_EXTENSIONS

        val explicitSmbServer = args["server"] as? String
        scope.launch {
            walkTarget(explicitSmbServer, args, call, maxDepth, extensions, result)
        }
    }

    /** Reply with an empty, error-flagged walk result. */
    internal fun walkTargetReplyError(result: MethodChannel.Result, error: String?) {
        result.success(
            mapOf("entries" to emptyList<Map<String, Any?>>(), "truncated" to false, "error" to error)
        )
    }

    private fun explicitSmbTarget(args: Map<*, *>): SmbStorageTarget? {
        val server = (args["server"] as? String).orEmpty()
        val share = (args["share"] as? String).orEmpty()
        // A blank server or share gives null, and the caller then replies with an error.
        if (server.isBlank() || share.isBlank()) return null
        val subPath = (args["subPath"] as? String).orEmpty()
        val username = (args["username"] as? String).orEmpty()
        val password = (args["password"] as? String).orEmpty()
        return SmbStorageTarget(
            descriptor = SmbDescriptor(
                server = server,
                share = share,
                subPath = subPath,
                username = username,
                displayName = SmbDescriptor.buildDisplayName(server, share, subPath),
            ),
            password = password,
        )
    }

    /**
     * Reject blank paths, absolute paths, backslashes, and `..` or empty segments.
     */
    private fun isSafeRelativePath(rel: String?): Boolean {
        if (rel.isNullOrBlank()) return false
        if (rel.startsWith("/") || rel.contains('\\')) return false
        // Splitting on '/' turns "a//b" and a trailing "a/" into empty segments, so both are rejected,
        // as is "a/../b".
        return rel.split('/').none { it == ".." || it.isEmpty() }
    }

    // Reads a file from the SMB target and replies with its UTF-8 content or an error.
    private fun readTargetFile(call: MethodCall, result: MethodChannel.Result) {
        val args = (call.arguments as? Map<*, *>) ?: emptyMap<Any, Any>()
        val relativePath = args["relativePath"] as? String
        if (!isSafeRelativePath(relativePath)) {
            readTargetFileReply(result, null, "invalid relativePath")
            return
        }
        // Anything not an Int falls back to 256 KiB, and the value is clamped to 1..262144, so 0
        // becomes 1 and 1000000 becomes 262144.
        val maxBytes = (args["maxBytes"] as? Int ?: DEFAULT_MAX_BYTES).coerceIn(1, DEFAULT_MAX_BYTES)
        scope.launch {
            try {
                val target = explicitSmbTarget(args)
                if (target == null) {
                    withContext(Dispatchers.Main) { readTargetFileReply(result, null, "no storage target") }
                    return@launch
                }
                val out = ByteArrayOutputStream()
                val stream = target.openInputStream(relativePath!!)
                stream.use { input ->
                    val buffer = ByteArray(16 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        // Checked before writing, so the buffer never holds more than maxBytes. A
                        // file of exactly maxBytes passes; one byte more fails the whole read
                        // instead of being truncated.
                        if (out.size() + read > maxBytes) {
                            withContext(Dispatchers.Main) {
                                readTargetFileReply(result, null, "file exceeds $maxBytes bytes")
                            }
                            return@launch
                        }
                        out.write(buffer, 0, read)
                    }
                }
                // Decoding once after the full read keeps multibyte UTF-8 characters that span 16
                // KiB chunks intact.
                val content = String(out.toByteArray(), Charsets.UTF_8)
                withContext(Dispatchers.Main) { readTargetFileReply(result, content, null) }
            } catch (e: Throwable) {
                Log.w(TAG, "readTargetFile($relativePath) failed: ${e.message}")
                withContext(Dispatchers.Main) { readTargetFileReply(result, null, e.message ?: e.toString()) }
            }
        }
    }

    // ── External media URL ───────────────────────────────────────────────────

    private fun getExternalMediaUrl(call: MethodCall, result: MethodChannel.Result) {
        // Errors always go back through success as {url: null, error}. result.error is never used.
        fun reply(url: String?, error: String?) = getExternalMediaUrlReply(result, url, error)

        // Arguments that are not a map count as empty, so relativePath is missing and fails the
        // check below.
        val args = call.arguments as? Map<*, *> ?: emptyMap<String, Any?>()
        val rel = args["relativePath"] as? String
        if (!isSafeRelativePath(rel)) {
            reply(null, "invalid relativePath")
            return
        }

        // Refuse paths without a plain lowercase alphanumeric extension.
        val ext = rel!!.substringAfterLast('.', "").lowercase(Locale.ROOT)
        // Extensions like "m-4" or "ts~" are also rejected.
        if (ext.isEmpty() || ext.any { it !in 'a'..'z' && it !in '0'..'9' }) {
            reply(null, "relativePath has no usable extension")
            return
        }

        scope.launch {
            try {
                // Ranged reads must hit the SMB share this path came from, so
                // only an explicitly supplied server+share qualifies, never the
                // active target.
                val target = explicitSmbTarget(args)
                if (target == null) {
                    withContext(Dispatchers.Main) {
                        reply(null, "external share has no explicit server+share; not in a configured external target")
                    }
                    return@launch
                }
                val size = target.statFile(rel)
                // A zero-length file is reported as not found, the same as a missing one.
                if (size == null || size <= 0L) {
                    withContext(Dispatchers.Main) { reply(null, "not found on share") }
                    return@launch
                }
                // The id depends only on server, share, subPath and rel, so the same file always
                // maps to the same id. The SHA-1 gives 20 bytes, which is 40 hex characters.
                val key = listOf(args["server"], args["share"], args["subPath"], rel).joinToString("|")
                val id = MessageDigest.getInstance("SHA-1")
                    .digest(key.toByteArray(Charsets.UTF_8))
                    .joinToString("") { "%02x".format(it) }
                // Each range opens its own random-access reader; fall back to
                // open+skip only if that open fails (logged once).
                var rafFail = false
                // Called once per requested range with its start offset. The callback is
                // synchronous, so the suspending open is driven with runBlocking on the calling
                // thread.
                val open: (Long) -> InputStream = { start ->
                    try {
                        @Suppress("RunBlocking")
                        runBlocking { target.openInputStreamAt(rel, start) }
                    } catch (t: Throwable) {
                        // The flag only limits the warning to one per request. Every range still
                        // tries the random-access open first before falling back.
                        if (!rafFail) {
                            rafFail = true
                            Log.w(
                                "TivraStorageCh",
                                "getExternalMediaUrl: RAF open failed for $rel (${t.message}); falling back to open+skip",
                            )
                        }
                        openWithSkip(target, rel, start)
                    }
                }
                val url = LocalStreamingServer.registerExternalMedia(id, ext, size, open)
                withContext(Dispatchers.Main) { reply(url, null) }
            } catch (t: Throwable) {
                Log.w("TivraStorageCh", "getExternalMediaUrl($rel) failed: ${t.message}")
                withContext(Dispatchers.Main) { reply(null, t.message ?: t.toString()) }
            }
        }
    }

    // ── Recordings dir ────────────────────────────────────────────────────────

    private fun getRecordingsDir(call: MethodCall, result: MethodChannel.Result) {
        val role = parseRole(call)
        scope.launch {
            val target = mgr.activeTarget(role)
            // Targets that are not RawPathStorage reply with a null path.
            val path = (target as? RawPathStorage)?.getRecordingsDirPath()
            withContext(Dispatchers.Main) { result.success(mapOf("path" to path)) }
        }
    }

    // ── Local recordings dir ──────────────────────────────────────────────────

    private fun getLocalRecordingsDir(call: MethodCall, result: MethodChannel.Result) {
        val legacyPath = call.argument<String>("legacyPath")
        // Resolved off the main thread.
        if (legacyPath != null && legacyPath.isNotBlank()) {
            scope.launch {
                val chosen = try {
                    // Prefer the adopted recordings dir; fall back to the
                    // legacy path when none is available. One free-space read
                    // serves both the adoption check and the log.
                    val free = internalFreeBytesFor(legacyPath)
                    val adopted =
                        RecordingForegroundService
                            .adoptedRecordingsDirOrNull(ctx, free)
                    Log.i(
                        "TivraStorageCh",
                        "getLocalRecordingsDir: legacy=$legacyPath internalFree=$free " +
                            "chosen=${adopted ?: legacyPath}",
                    )
                    adopted ?: legacyPath
                } catch (t: Throwable) {
                    Log.w(
                        "TivraStorageCh",
                        "getLocalRecordingsDir failed, using legacy: ${t.message}",
                    )
                    legacyPath
                }
                withContext(Dispatchers.Main) {
                    result.success(mapOf("path" to chosen))
                }
            }
            return
        }
        // Nothing to resolve: echo the given value back.
        result.success(mapOf("path" to legacyPath))
    }

    /** Free bytes on the mount backing [path], walking up to the nearest
     *  existing ancestor (the path itself may not exist yet). Falls back to
     *  the app files dir, and to 0 if that stat fails too. */
    private fun internalFreeBytesFor(path: String): Long {
        var f: File? = File(path)
        // For example, "/data/x/rec/new" walks up to "/data/x" if only that exists.
        while (f != null && !f.exists()) f = f.parentFile
        return try {
            // If no ancestor exists, as with a relative path, the app files dir is used instead.
            StatFs((f ?: ctx.filesDir).path).availableBytes
        } catch (t: Throwable) {
            try {
                StatFs(ctx.filesDir.path).availableBytes
            } catch (_: Throwable) {
                0L
            }
        }
    }

    /**
     * Reply shape for `listRecordings`: one map per `.ts` entry with its name,
     * size and mtime, plus `sidecarJson`, the raw text of the matching `.json`
     * sidecar, or null when none could be read.
     */
    private fun listRecordings(call: MethodCall, result: MethodChannel.Result) {
        val role = parseRole(call)
        scope.launch {
            val target = mgr.activeTarget(role)
            val entries = when (target) {
                // A failing dedicated listing counts as empty and falls back to a filtered list().
                is RawPathStorage -> runCatching { target.listRecordingsTs() }.getOrDefault(emptyList()).ifEmpty {
                    target.list().filter { it.name.endsWith(".ts") }
                }
                is SmbStorageTarget -> target.list().filter { it.name.endsWith(".ts") }
                else -> emptyList()
            }
            val payload = entries.map { entry ->
                val sidecarJson = readExternalSidecar(
                    target = target,
                    name = entry.name.removeSuffix(".ts") + ".json",
                )
                mapOf(
                    "name" to entry.name,
                    "sizeBytes" to entry.sizeBytes,
                    "mtimeMs" to entry.lastModifiedMs,
                    "sidecarJson" to sidecarJson,
                )
            }
            // Flutter requires replies on the platform main thread, so the result hops back from
            // the scope's dispatcher.
            withContext(Dispatchers.Main) { result.success(payload) }
        }
    }

    /**
     * Try to read an external sidecar JSON by basename from the active
     * storage target. Returns null when the file doesn't exist or reading
     * fails.
     *
     * Only RawPath and SMB targets are handled; any other target yields null.
     */
    private suspend fun readExternalSidecar(target: StorageTarget?, name: String): String? = when (target) {
        is RawPathStorage -> readRawPathSidecar(target, name)
        is SmbStorageTarget -> runCatching {
            target.openInputStream(name).use { it.readBytes().toString(Charsets.UTF_8) }
        }.getOrNull()
        else -> null
    }

    private suspend fun <T> readRawPathSidecar(target: T, name: String): String? where T : StorageTarget, T : RawPathStorage {
        // Path 1: read through the target's own input stream.
        val viaTarget = runCatching {
            target.openInputStream(name).use { it.readBytes().toString(Charsets.UTF_8) }
        }.getOrNull()
        // The direct file read runs only when the stream read threw; any successful stream read
        // wins, even of an empty file.
        if (viaTarget != null) return viaTarget
        // Path 2: direct file read under the resolved recordings folder.
        return runCatching {
            // Because runCatching is inline, this return null exits readRawPathSidecar itself, so
            // a missing recordings folder returns null without the debug log.
            val dir = target.getRecordingsDirPath() ?: return null
            val file = File(dir, name)
            // readText decodes as UTF-8 by default, matching path 1.
            if (file.exists() && file.isFile) file.readText() else null
        }.fold(
            onSuccess = { it },
            onFailure = {
                Log.d("TivraStorageCh", "readExternalSidecar($name) failed: ${it.message}")
                null
            },
        )
    }

    /// Écrit le sidecar JSON (`filename` + `jsonContent`) sur la cible
    /// renvoyée par `StorageManager.activeTarget(role)` : écriture raw
    /// pour une cible `RawPathStorage`, via `OutputStream` pour une cible
    /// SMB. Répond `success = false` pour tout autre type de cible.
    private fun writeRecordingSidecar(call: MethodCall, result: MethodChannel.Result) {
        val role = parseRole(call)
        val m = call.arguments as? Map<*, *>
        val filename = m?.get("filename") as? String
        val jsonContent = m?.get("jsonContent") as? String
        // A blank filename is rejected, but an empty jsonContent is accepted and writes an empty
        // file.
        if (filename.isNullOrBlank() || jsonContent == null) {
            result.success(mapOf(
                "success" to false,
                "error" to "missing filename/jsonContent"
            ))
            return
        }
        scope.launch {
            val target = mgr.activeTarget(role)
            // Target types other than these two report false instead of throwing.
            val ok: Boolean = when (target) {
                is RawPathStorage -> writeRawSidecar(target, filename, jsonContent)
                is SmbStorageTarget -> writeSmbSidecar(target, filename, jsonContent)
                else -> false
            }
            // Method channel replies are sent on the main thread, whatever dispatcher the scope
            // uses.
            withContext(Dispatchers.Main) {
                result.success(mapOf("success" to ok))
            }
        }
    }

    /// Écriture sur cible raw. Si la cible est inscriptible directement,
    /// le fichier est écrit via `File` dans le dossier des enregistrements ;
    /// sinon on passe par l'`OutputStream` de la cible.
    private suspend fun <T> writeRawSidecar(
        target: T,
        filename: String,
        jsonContent: String
    ): Boolean where T : StorageTarget, T : RawPathStorage = try {
        if (target.isRawWritable()) {
            val installDir = target.getRecordingsDirPath()
            if (installDir.isNullOrEmpty()) {
                Log.w(TAG, "writeRawSidecar: no resolvable recordings dir; skipping mirror")
                false
            } else {
                // Canonicalizing resolves ".." and symlinks before the containment check below.
                val baseDir = File(installDir).canonicalFile
                val dest = File(baseDir, filename).canonicalFile
                // Path.startsWith compares whole name elements, so a sibling like "rec2" does not
                // pass for "rec". Both sides are canonical, so a filename of "../x.json" resolves
                // outside and is rejected.
                if (!dest.toPath().startsWith(baseDir.toPath())) {
                    Log.w(TAG, "writeRawSidecar: filename resolves outside recordings dir")
                    false
                } else {
                    dest.writeText(jsonContent)
                    true
                }
            }
        } else {
            target.openOutputStream(filename).use { os ->
                os.write(jsonContent.toByteArray(Charsets.UTF_8))
            }
            true
        }
    } catch (t: Throwable) {
        Log.w(TAG, "writeRawSidecar failed: ${t.message}", t)
        false
    }

    private suspend fun writeSmbSidecar(
        target: SmbStorageTarget,
        filename: String,
        jsonContent: String
    ): Boolean = try {
        target.openOutputStream(filename).use { os ->
            os.write(jsonContent.toByteArray(Charsets.UTF_8))
            os.flush()
        }
        true
    } catch (t: Throwable) {
        Log.w(TAG, "writeSmbSidecar failed: ${t.message}", t)
        false
    }

    /// Résout une URL de lecture externe pour l'enregistrement
    /// `recordingId` ; renvoie `null` en cas d'échec.
    private fun getExternalPlaybackUrl(call: MethodCall, result: MethodChannel.Result) {
        val m = call.arguments as? Map<*, *>
        val recordingId = m?.get("recordingId") as? String
        // Bad input still answers through success, with a null path and an error string.
        if (recordingId.isNullOrBlank()) {
            result.success(mapOf("path" to null, "error" to "recordingId missing"))
            return
        }
        scope.launch {
            val url: String? = try {
                buildExternalPlaybackUrl(recordingId)
            } catch (t: Throwable) {
                Log.w(TAG, "getExternalPlaybackUrl($recordingId) failed: ${t.message}", t)
                null
            }
            // A null path means the URL could not be built; the exception is only logged.
            withContext(Dispatchers.Main) { result.success(mapOf("path" to url)) }
        }
    }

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
        val openAt: (Long) -> InputStream = { startByte ->
            when (target) {
                is SmbStorageTarget -> try {
                    runBlocking {
                        target.openInputStreamAt(filename, startByte)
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
            sizeBytes = size,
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
    ): InputStream {
        val raw = runBlocking { target.openInputStream(filename) }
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
        scope.launch { DeleteExternalRecording(recordingId, this@StorageChannelHandler, result)() }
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

    internal suspend fun emitCurrentTarget(role: StorageRole) {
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

    companion object {
        /**
         * 262144 bytes is 256 × 1024, or 256 KiB.
         */
        const val MAX_READ_FILE_BYTES = 262144
        private const val TAG = "TivraStorageCh"
        private const val DEFAULT_MAX_BYTES = 256 * 1024
        /** Sentinel password that tells the SMB test to reuse the stored password. */
        private const val KEEP_EXISTING_PASSWORD = "__TIVRA_KEEP_EXISTING_PW__"
        /**
         * Entries are lowercase and have no leading dot.
         */
        val DEFAULT_WALK_EXTENSIONS = setOf(
            "mkv", "mp4", "m4v", "avi",
            "mov", "wmv", "ts", "m2ts", "webm", "flv",
            "mpg", "mpeg", "vob", "3gp",
            "nfo", "jpg", "jpeg", "png", "srt", "ass", "ssa", "vtt",
        )

        // File name an external recording is stored under on the
        // active target; used to build the loopback URL.
        @JvmStatic
        fun externalRecordingFilename(recordingId: String): String = "$recordingId.ts"

        /** Reply of getExternalMediaUrl: `{ url, error }`, failures included. */
        internal fun getExternalMediaUrlReply(result: MethodChannel.Result, url: String?, error: String?) =
            result.success(mapOf("url" to url, "error" to error))
    }
}

/**
 * Reply of [StorageChannelHandler.readTargetFile]. Every outcome, failures included, goes through
 * success(). The caller must check the "error" key rather than expect a channel error.
 */
internal fun readTargetFileReply(
    result: MethodChannel.Result,
    content: String?,
    error: String?,
) {
    result.success(
        mapOf(
            "content" to content,
            "error" to error,
        ),
    )
}

/**
 * Возвращает true, если среди persisted SAF tree URI есть URI на томе
 * с заданным UUID.
 *
 * Извлекает volumeUUID из encoded document-URI вида:
 *   `content://com.android.externalstorage.documents/tree/<volumeUUID>:<path>`
 * после `/tree/` идёт volumeUUID, затем `:` отделяет path. URI без `/tree/`
 * пропускаются.
 *
 * Pure Kotlin — не зависит от android.net.Uri/ContentResolver classes.
 *
 * Регистр игнорируется.
 */
internal fun volumeUuidHasGrant(
    volumeUuid: String?,
    persistedTreeUris: List<String>,
): Boolean {
    // A null or blank UUID never matches, even a URI with an empty volume part.
    if (volumeUuid.isNullOrBlank()) return false
    val target = volumeUuid.lowercase()
    for (raw in persistedTreeUris) {
        // Android URI encoding escape'ит ':' в '%3A' в path segments — для
        // matching нужно decode обратно перед split.
        val decoded = raw.replace("%3A", ":", ignoreCase = true)
        // Missing "/tree/" or ":" leaves this empty, so "…/tree/ABCD-1234%3AMovies" yields
        // "ABCD-1234".
        val volumeInUri = decoded
            .substringAfterLast("/tree/", "")
            .substringBefore(":", "")
        if (volumeInUri.isEmpty()) continue
        if (volumeInUri.lowercase() == target) return true
    }
    return false
}
