/*
 * Answers the channel call with the local recordings directory under "path".
 */
package com.example.iptv_client.storage

import io.flutter.plugin.common.MethodChannel

fun MethodChannel.Result.replyLocalRecordingsDir(path: String) {
    success(mapOf("path" to path))
}
