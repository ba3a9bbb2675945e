/*
 * Reports a missing or empty file through the shared external media URL reply, with a null URL.
 */
package com.example.iptv_client.storage

import io.flutter.plugin.common.MethodChannel

internal class ExternalMediaUrlNotFound(
    private val result: MethodChannel.Result,
) {
    suspend operator fun invoke() {
        StorageChannelHandler.getExternalMediaUrlReply(result, url = null, error = "file not found or empty")
    }
}
