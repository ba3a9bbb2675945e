package com.example.iptv_client.storage

import io.flutter.plugin.common.MethodChannel

internal fun replySmbListed(
    result: MethodChannel.Result,
    files: List<StorageEntry>,
    target: SmbStorageTarget
) {
    // Sends only the entry count and the dialect that the target recorded while listing.
    result.success(
        mapOf(
            "success" to true,
            "error" to null,
            "listedFiles" to files.size,
            "negotiatedDialect" to target.lastNegotiatedDialect
        )
    )
}
