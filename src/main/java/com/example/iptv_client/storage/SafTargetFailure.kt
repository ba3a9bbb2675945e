package com.example.iptv_client.storage

import io.flutter.plugin.common.MethodChannel

/**
 * Failure reply for setSafTarget, carrying the error message (or "unknown").
 */
internal fun safTargetFailure(result: MethodChannel.Result, e: Throwable) {
    // Failures still go through success(), so the caller reads a map instead of catching a channel
    // error.
    result.success(mapOf("success" to false, "error" to (e.message ?: "unknown")))
}
