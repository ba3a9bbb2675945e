/*
 * Answers the channel call with the list of recording maps, unchanged.
 */
package com.example.iptv_client.storage

import io.flutter.plugin.common.MethodChannel

fun MethodChannel.Result.replyRecordings(mapped: List<Map<String, Any>>) {
    success(mapped)
}
