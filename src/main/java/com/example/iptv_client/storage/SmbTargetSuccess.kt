package com.example.iptv_client.storage

import io.flutter.plugin.common.MethodChannel

/** Reply for setSmbTarget: the share is reachable and the target saved. */
internal fun smbTargetSuccess(result: MethodChannel.Result) {
    // This has the same map shape as the failure replies, with "error" null.
    result.success(mapOf("success" to true, "error" to null))
}
