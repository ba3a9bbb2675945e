/*
 * Sends a caller-built map unchanged as the success reply to a Flutter call.
 */
package com.example.iptv_client.storage

import io.flutter.plugin.common.MethodChannel

internal class CurrentTargetReply(
    private val result: MethodChannel.Result,
    private val map: Map<String, Any?>,
) {
    suspend operator fun invoke() {
        result.success(map)
    }
}
