/*
 * Reports a USB target failure with the exception message, or "unknown" when it has none.
 */
package com.example.iptv_client.storage

import io.flutter.plugin.common.MethodChannel

internal fun replyUsbTargetError(result: MethodChannel.Result, e: Throwable) {
    result.success(mapOf("success" to false, "error" to (e.message ?: "unknown")))
}
