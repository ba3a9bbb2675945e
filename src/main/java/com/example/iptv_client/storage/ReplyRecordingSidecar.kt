/*
 * Sends a method-channel reply whose map carries only a success flag.
 */
package com.example.iptv_client.storage

import io.flutter.plugin.common.MethodChannel

internal fun replyRecordingSidecar(result: MethodChannel.Result, ok: Boolean) {
    result.success(mapOf("success" to ok))
}
