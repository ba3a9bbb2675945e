/*
 * Reports a failed SMB restore.
 */
package com.example.iptv_client.storage

import io.flutter.plugin.common.MethodChannel

/** SMB restore failure reply. */
internal fun restoreSmbErrorReply(result: MethodChannel.Result, e: Throwable) {
    // The failure travels in the map, not through result.error.
    result.success(
        mapOf("success" to false, "error" to (e.message ?: "unknown")),
    )
}
