package com.example.iptv_client.storage

import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Background coroutine body for [StorageChannelHandler.listSmbShares]:
 * lists the shares on the server and replies on the main thread.
 */
internal suspend fun listSmbSharesTask(
    server: String,
    username: String,
    password: String,
    result: MethodChannel.Result,
    handler: StorageChannelHandler,
) {
    // Catching Throwable means every outcome, including errors, sends exactly one reply.
    try {
        val shares = SmbStorageTarget.listShares(server, username, password)
        // Flutter requires MethodChannel.Result calls on the main thread, so both replies switch
        // there.
        withContext(Dispatchers.Main) {
            result.replySmbShares(shares)
        }
    } catch (e: Throwable) {
        withContext(Dispatchers.Main) {
            smbListErrorReply(result, handler, e)
        }
    }
}
