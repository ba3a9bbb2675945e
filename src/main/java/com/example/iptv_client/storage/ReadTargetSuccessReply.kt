/*
 * Reports successfully read file text to the caller.
 */
package com.example.iptv_client.storage

import io.flutter.plugin.common.MethodChannel

/** Success reply for [StorageChannelHandler.readTargetFile]. */
internal fun readTargetSuccessReply(text: String, result: MethodChannel.Result) {
    // A null error marks success; the text is passed unchanged.
    readTargetFileReply(result, text, null)
}
