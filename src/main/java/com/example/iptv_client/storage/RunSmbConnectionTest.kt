/*
 * Tests an SMB location by building a descriptor from the given fields, listing it, and answering
 * the Flutter call with the entry count. On any failure the error is classified. For a missing
 * share or folder, a second lookup gathers share names or sibling folders as suggestions. Both
 * replies switch to the main thread before touching the result.
 */
package com.example.iptv_client.storage

import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun StorageChannelHandler.runSmbConnectionTest(
    server: String,
    share: String,
    subPath: String,
    username: String,
    password: String,
    result: MethodChannel.Result
) {
    try {
        val desc = SmbDescriptor(
            server = server,
            share = share,
            subPath = subPath,
            username = username,
            displayName = SmbDescriptor.buildDisplayName(server, share, subPath)
        )
        // Listing throws instead of returning empty, so an unreachable or wrong path lands in the
        // catch below.
        val target = SmbStorageTarget(desc, password)
        val files = target.listOrThrow()
        // Flutter requires MethodChannel.Result to be answered on the platform main thread.
        withContext(Dispatchers.Main) {
            replySmbListed(result, files, target)
        }
    } catch (e: Throwable) {
        // The reason string chosen here decides which suggestion lookup runs.
        val reason = SmbFailure.classify(e.message, subPath)
        // Suggest existing shares or sibling folders; any lookup failure yields no suggestions.
        val alternatives = try {
            when (reason) {
                "share_not_found" -> SmbStorageTarget.listShares(server, username, password)
                "folder_not_found" -> {
                    // Drops the last path segment, so "a/b/c/" gives "a/b" and a single segment
                    // "c" gives "", the share root.
                    val parent = subPath.trimEnd('/').substringBeforeLast('/', "")
                    val parentDesc = SmbDescriptor(
                        server = server,
                        share = share,
                        subPath = parent,
                        username = username,
                        displayName = SmbDescriptor.buildDisplayName(server, share, parent)
                    )
                    SmbStorageTarget(parentDesc, password).listDirsOrThrow()
                }
                else -> emptyList()
            }
        } catch (_: Throwable) {
            emptyList()
        }
        withContext(Dispatchers.Main) {
            replySmbFailure(result, e, subPath, reason, alternatives)
        }
    }
}
