package com.example.iptv_client.storage

import io.flutter.plugin.common.MethodChannel

// reply(result, path, error) is the reply helper of getExternalMediaUrl.
fun MethodChannel.Result.replyExternalMediaUrlError(
    e: Throwable,
    reply: (MethodChannel.Result, String?, String?) -> Unit,
) {
    // Exceptions without a message still send a non-null error string.
    reply(this, null, e.message ?: "unknown")
}
