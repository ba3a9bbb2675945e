package com.example.iptv_client.storage

import io.flutter.plugin.common.MethodChannel

/**
 * Reply for setSmbTarget when an unexpected error was thrown, carrying the
 * error message (or "unknown").
 */
internal fun smbTargetFailure(result: MethodChannel.Result, e: Throwable) {
    // A null exception message becomes "unknown", so "error" is never null here.
    result.success(mapOf("success" to false, "error" to (e.message ?: "unknown")))
}
