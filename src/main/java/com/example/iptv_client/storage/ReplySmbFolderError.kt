/*
 * Reports a folder-listing failure as a successful reply holding a user message and a classified
 * reason.
 */
package com.example.iptv_client.storage

import io.flutter.plugin.common.MethodChannel

fun MethodChannel.Result.replySmbFolderError(
    handler: StorageChannelHandler,
    e: Throwable,
    subPath: String,
) {
    success(
        mapOf(
            "error" to handler.smbErrorForUser(e, subPath),
            "reason" to SmbFailure.classify(e.message, subPath),
        ),
    )
}
