package com.example.iptv_client.storage

import io.flutter.plugin.common.MethodChannel

/** Failure reply for [StorageChannelHandler.readTargetFile] when server or share is missing. */
internal fun readTargetMissingArgsReply(result: MethodChannel.Result) {
    // Text is null and only the error message is passed.
    readTargetFileReply(result, null, "server and share are required")
}
