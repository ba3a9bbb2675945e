/*
 * Reports a failed file read to the caller.
 */
package com.example.iptv_client.storage

import io.flutter.plugin.common.MethodChannel

/** Failure reply for [StorageChannelHandler.readTargetFile]. */
internal fun readTargetErrorReply(e: Throwable, result: MethodChannel.Result) {
    // An exception with no message yields the text "unknown".
    readTargetFileReply(result, null, e.message ?: "unknown")
}
