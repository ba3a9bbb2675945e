package com.example.iptv_client.storage

import io.flutter.plugin.common.MethodChannel

/** Failure reply for [StorageChannelHandler.readTargetFile] when the file exceeds [maxBytes]. */
internal fun readTargetTooLargeReply(maxBytes: Int, result: MethodChannel.Result) {
    // With maxBytes 1048576 the error reads "file exceeds 1048576 byte cap".
    readTargetFileReply(result, null, "file exceeds $maxBytes byte cap")
}
