/*
 * Answers the channel call with the playback URL under the key "path".
 */
package com.example.iptv_client.storage

import io.flutter.plugin.common.MethodChannel

fun MethodChannel.Result.replyExternalPlaybackPath(url: String) {
    success(mapOf("path" to url))
}
