/*
 * Reports a missing server or share through the shared external media URL reply, with a null URL.
 */
package com.example.iptv_client.storage

import io.flutter.plugin.common.MethodChannel

internal class ExternalMediaUrlNoServer(
    private val result: MethodChannel.Result,
) {
    suspend operator fun invoke() {
        StorageChannelHandler.getExternalMediaUrlReply(result, url = null, error = "server and share are required")
    }
}
