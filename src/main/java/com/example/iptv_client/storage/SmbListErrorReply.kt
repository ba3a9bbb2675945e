/*
 * Reports a failed share listing with handler error text and a classified reason.
 */
package com.example.iptv_client.storage

import io.flutter.plugin.common.MethodChannel

/** Failure reply for [StorageChannelHandler.listSmbShares]. */
internal fun smbListErrorReply(
    result: MethodChannel.Result,
    handler: StorageChannelHandler,
    e: Throwable,
) {
    // Both helpers receive an empty string as their second argument.
    result.success(
        mapOf(
            "error" to handler.smbErrorForUser(e, ""),
            "reason" to SmbFailure.classify(e.message, ""),
        ),
    )
}
