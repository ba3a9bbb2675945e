/*
 * Passes a resolved URL to the shared external media URL reply with no error attached.
 */
package com.example.iptv_client.storage

import io.flutter.plugin.common.MethodChannel

internal class ExternalMediaUrlReady(
    private val url: String,
    private val result: MethodChannel.Result,
) {
    suspend operator fun invoke() {
        StorageChannelHandler.getExternalMediaUrlReply(result, url, error = null)
    }
}
