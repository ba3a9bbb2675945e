/*
 * Reports a completed SMB restore.
 */
package com.example.iptv_client.storage

import io.flutter.plugin.common.MethodChannel

/** SMB restore success reply. */
internal fun restoreSmbSuccessReply(result: MethodChannel.Result) {
    // Same map shape as the failure reply.
    result.success(mapOf("success" to true, "error" to null))
}
