/*
 * Lists a storage target's folders and answers the channel call with either a folder map or an
 * error map.
 */
package com.example.iptv_client.storage

import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MethodChannel.Result.listSmbFolders(
    target: SmbStorageTarget,
    handler: StorageChannelHandler,
    subPath: String,
) {
    try {
        val folders = target.listDirsOrThrow()
        // Flutter channel results must be sent on the main thread.
        withContext(Dispatchers.Main) {
            replySmbFolders(folders)
        }
    } catch (e: Throwable) {
        withContext(Dispatchers.Main) {
            replySmbFolderError(handler, e, subPath)
        }
    }
}
