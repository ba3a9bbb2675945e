/*
 * Reports an unreachable share as a failure map with a readable message.
 */
package com.example.iptv_client.storage

import io.flutter.plugin.common.MethodChannel

/** The share could not be reached. */
internal fun smbShareFailure(result: MethodChannel.Result, server: String, share: String) {
    // Server nas, share media gives \\nas\media.
    result.success(
        mapOf(
            "success" to false,
            "error" to "Could not reach \\\\$server\\$share — check the server, share name and sign-in",
        ),
    )
}
