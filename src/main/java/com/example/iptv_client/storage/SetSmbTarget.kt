package com.example.iptv_client.storage

import android.util.Log

import io.flutter.plugin.common.MethodChannel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Validate an SMB share, then persist it as [role]'s target if reachable.
 */
internal suspend fun StorageChannelHandler.setSmbTargetInternal(
    server: String,
    share: String,
    subPath: String,
    username: String,
    password: String,
    role: StorageRole,
    result: MethodChannel.Result,
) {
    try {
        val descriptor = SmbDescriptor(
            server = server,
            share = share,
            subPath = subPath,
            username = username,
            displayName = SmbDescriptor.buildDisplayName(server, share, subPath),
        )
        val target = SmbStorageTarget(descriptor = descriptor, password = password)
        // Create the sub-folder if missing; false means it could not be made.
        if (!target.ensureSubPathExists()) {
            // Replies run on Dispatchers.Main because a Flutter MethodChannel.Result must be
            // answered on the main thread.
            withContext(Dispatchers.Main) { smbFolderFailure(result, subPath) }
            return
        }
        if (!target.isAvailable()) {
            withContext(Dispatchers.Main) { smbShareFailure(result, server, share) }
            return
        }
        // Reachable: persist, reply with success on Main, then emit the new
        // active target.
        mgr.setSmbTarget(role, server, share, subPath, username, password)
        withContext(Dispatchers.Main) { smbTargetSuccess(result) }
        // This runs only after the success reply, so the caller gets its answer before the target
        // update.
        emitCurrentTarget(role)
    } catch (e: Throwable) {
        // Any throw, including one from mgr.setSmbTarget, ends in a failure reply instead of
        // propagating.
        Log.w("TivraStorageCh", "setSmbTarget failed: ${e.message}")
        withContext(Dispatchers.Main) { smbTargetFailure(result, e) }
    }
}
