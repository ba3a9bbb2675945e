/*
 * Replies to a method-channel call with a TestWriteResult flattened into a map of success, mbps,
 * bytesWritten and error.
 */
package com.example.iptv_client.storage

import io.flutter.plugin.common.MethodChannel

internal fun replyTestWrite(result: MethodChannel.Result, res: TestWriteResult) {
    result.success(
        mapOf(
            "success" to res.success,
            "mbps" to res.mbps,
            "bytesWritten" to res.bytesWritten,
            "error" to res.error,
        ),
    )
}
