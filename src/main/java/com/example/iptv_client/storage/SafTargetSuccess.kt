/*
 * Replies to setSafTarget with success true and a null error.
 */
package com.example.iptv_client.storage

import io.flutter.plugin.common.MethodChannel

/** Success reply for setSafTarget. */
internal fun safTargetSuccess(result: MethodChannel.Result) {
    result.success(mapOf("success" to true, "error" to null))
}
