/*
 * Answers a Flutter method call with a fixed map whose success flag is true.
 */
package com.example.iptv_client.storage

import io.flutter.plugin.common.MethodChannel

internal class ClearTargetResult(
    private val result: MethodChannel.Result,
) {
    suspend operator fun invoke() {
        result.success(mapOf("success" to true))
    }
}
