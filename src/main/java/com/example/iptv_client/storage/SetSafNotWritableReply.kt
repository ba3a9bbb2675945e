package com.example.iptv_client.storage

import io.flutter.plugin.common.MethodChannel

/** Failure reply for [StorageChannelHandler.setSafTarget] when the picked folder cannot be written to. */
internal fun setSafNotWritableReply(result: MethodChannel.Result) {
    // This uses the same success/error map shape as the restore replies, with a fixed message.
    result.success(
        mapOf("success" to false, "error" to "Picked folder is not writable"),
    )
}
