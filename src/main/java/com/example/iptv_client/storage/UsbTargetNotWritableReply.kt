/*
 * Reports an unwritable drive. A non-null lastErr is appended in parentheses, so "denied" gives
 * "Drive is not writable (denied)".
 */
package com.example.iptv_client.storage

import io.flutter.plugin.common.MethodChannel

internal fun replyUsbTargetNotWritable(result: MethodChannel.Result, lastErr: String?) {
    result.success(mapOf("success" to false, "error" to "Drive is not writable" + if (lastErr != null) " ($lastErr)" else ""))
}
