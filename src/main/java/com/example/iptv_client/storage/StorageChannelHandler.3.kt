package com.example.iptv_client.storage

import android.content.Context
import android.util.Log
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Excerpt of StorageChannelHandler: this part holds the handlers that set the USB
// target, set the SMB target, restore the SMB target and return the stored SMB password.
// Members used here but declared in other parts of the class:
//   DEFAULT_WALK_EXTENSIONS: Set<String>
//   fun parseRole(call: MethodCall): StorageRole
//   suspend fun emitCurrentTarget(role: StorageRole)
class StorageChannelHandler(
    private val ctx: Context,
    private val mgr: StorageManager,
    private val scope: CoroutineScope,
) : MethodChannel.MethodCallHandler {

    companion object {
        @JvmStatic
        fun externalRecordingFilename(recordingId: String): String = "$recordingId.ts"
    }

    // ── USB methods ───────────────────────────────────────────────────────

    @Suppress("UNCHECKED_CAST")
    private fun setUsbTarget(call: MethodCall, result: MethodChannel.Result) {
        val role = parseRole(call)
        val args = call.arguments as? Map<String, Any?>
        val volumeUuid = args?.get("volumeUuid") as? String
        val displayName = args?.get("displayName") as? String ?: "USB drive"

        val uuid = volumeUuid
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
                for (extra in UsbDirectStorageTarget.ROOT_CANDIDATES) {
                    val probe = UsbDirectDescriptor(uuid, extra, displayName)
                    val target = UsbDirectStorageTarget(ctx, probe)
                    val ok = try {
                        target.isRawWritable()
                    } catch (t: Throwable) {
                        // A probe that throws counts as not writable and the loop moves on; its
                        // message is kept for the failure reply.
                        firstError = t.message; false
                    }
                    Log.i("TivraStorageCh", "setUsbTarget: probe $extra on $uuid → $ok")
                    if (ok) { chosen = extra; break }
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
        if (password == "__TIVRA_KEEP_EXISTING_PW__") {
            // The sentinel is resolved here, before the coroutine starts; with no stored password
            // for the role, an empty string is used.
            password = mgr.peekStoredSmbPasswordOrEmpty(role)
        }
        scope.launch {
            try {
                mgr.setSmbTarget(role, server, share, subPath, username, password)
                withContext(Dispatchers.Main) {
                    result.success(mapOf("success" to true, "error" to null))
                }
                emitCurrentTarget(role)
            } catch (t: Throwable) {
                withContext(Dispatchers.Main) {
                    result.success(mapOf("success" to false, "error" to (t.message ?: "unknown error")))
                }
            }
        }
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
}
