/*
 * Answers a failed SMB test through result.success, not error. The map carries success false, a
 * user-facing message, the classified reason, suggestions and zero listed files.
 */
package com.example.iptv_client.storage

import io.flutter.plugin.common.MethodChannel

internal fun StorageChannelHandler.replySmbFailure(
    result: MethodChannel.Result,
    e: Throwable,
    subPath: String,
    reason: String,
    alternatives: List<String>
) {
    result.success(
        mapOf(
            "success" to false,
            "error" to smbErrorForUser(e, subPath),
            "reason" to reason,
            "alternatives" to alternatives,
            "listedFiles" to 0
        )
    )
}
