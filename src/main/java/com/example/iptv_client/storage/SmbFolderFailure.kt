package com.example.iptv_client.storage

import io.flutter.plugin.common.MethodChannel

/**
 * The [subPath] folder could not be created on the share.
 */
internal fun smbFolderFailure(result: MethodChannel.Result, subPath: String) {
    // This is sent as a success() map with success false, not as a channel error.
    result.success(
        mapOf(
            "success" to false,
            "error" to "Could not create the folder \"$subPath\" on the share — check the sub-folder and that the account can write",
        ),
    )
}
