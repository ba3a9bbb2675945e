/*
 * Reports a writable USB target as success with a null error.
 */
package com.example.iptv_client.storage

import io.flutter.plugin.common.MethodChannel

internal fun replyUsbTargetWritable(result: MethodChannel.Result) {
    result.success(mapOf("success" to true, "error" to null))
}
