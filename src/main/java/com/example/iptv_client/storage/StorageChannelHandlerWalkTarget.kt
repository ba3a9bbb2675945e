/*
 * Lists files under a storage target and replies with their paths, names, sizes and modification
 * times. With no server it walks the active target for the call's role; otherwise it builds an SMB
 * target from the arguments. Every reply, errors included, is sent on the main dispatcher.
 */
package com.example.iptv_client.storage

import android.util.Log

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun StorageChannelHandler.walkTarget(
    server: String?,
    args: Map<*, *>,
    call: MethodCall,
    maxDepth: Int,
    extensions: Set<String>,
    result: MethodChannel.Result,
) {
    try {
        val target: StorageTarget? = if (server == null) {
            mgr.activeTarget(parseRole(call))
        } else {
            // A missing or non-string share becomes empty, so the blank check rejects it along
            // with a blank server.
            val share = args["share"] as? String ?: ""
            if (server.isBlank() || share.isBlank()) {
                withContext(Dispatchers.Main) {
                    walkTargetReplyError(result, "server and share are required")
                }
                return
            }
            val subPath = args["subPath"] as? String ?: ""
            val username = args["username"] as? String ?: ""
            val password = args["password"] as? String ?: ""
            SmbStorageTarget(
                SmbDescriptor(
                    server,
                    share,
                    subPath,
                    username,
                    SmbDescriptor.buildDisplayName(server, share, subPath),
                ),
                password,
            )
        }
        // Only the active-target lookup can yield null here; the SMB branch always builds a
        // target.
        if (target == null) {
            withContext(Dispatchers.Main) {
                walkTargetReplyError(result, "no active target")
            }
            return
        }
        val entries = target.walk(maxDepth, extensions)
        // Any listing at or above MAX_WALK_ENTRIES is flagged as truncated, and the entries are
        // still returned.
        val truncated = entries.size >= StorageTarget.MAX_WALK_ENTRIES
        val mapped = entries.map { e ->
            mapOf(
                "relativePath" to e.relativePath,
                "name" to e.name,
                "sizeBytes" to e.sizeBytes,
                "lastModifiedMs" to e.lastModifiedMs,
            )
        }
        withContext(Dispatchers.Main) {
            result.success(
                mapOf("entries" to mapped, "truncated" to truncated, "error" to null),
            )
        }
    } catch (t: Throwable) {
        // Failures from any step are logged and sent back as an error reply, with unknown used
        // when the throwable has no message.
        Log.w("TivraStorageCh", "walkTarget failed: ${t.message}", t)
        withContext(Dispatchers.Main) {
            walkTargetReplyError(result, t.message ?: "unknown")
        }
    }
}
