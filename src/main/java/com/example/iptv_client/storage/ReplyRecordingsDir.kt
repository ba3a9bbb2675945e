/*
 * Answers the channel call with the recordings directory under the key "path".
 */
package com.example.iptv_client.storage

import io.flutter.plugin.common.MethodChannel

fun MethodChannel.Result.replyRecordingsDir(path: String) {
    success(mapOf("path" to path))
}
