/*
 * Answers the channel call with share names under the key "shares".
 */
package com.example.iptv_client.storage

import io.flutter.plugin.common.MethodChannel

fun MethodChannel.Result.replySmbShares(shares: List<String>) {
    success(mapOf("shares" to shares))
}
