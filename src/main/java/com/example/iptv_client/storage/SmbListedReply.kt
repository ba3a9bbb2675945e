package com.example.iptv_client.storage

import io.flutter.plugin.common.MethodChannel

internal fun replySmbListed(
    result: MethodChannel.Result,
    files: List<StorageEntry>,
    tmp: SmbStorageTarget
) {
    // Sends only the entry count and the dialect that tmp recorded while listing.
    result.success(
        mapOf(
            "success" to true,
            "error" to null,
            "listedFiles" to files.size,
            "negotiatedDialect" to tmp.lastNegotiatedDialect
        )
    )
}
