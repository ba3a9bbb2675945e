/*
 * Builds a reply describing the storage target for one role from the handler's manager and sends
 * it to Flutter as a success.
 */
package com.example.iptv_client.storage

import io.flutter.plugin.common.MethodChannel

internal class CurrentTargetResult(
    private val result: MethodChannel.Result,
    private val handler: StorageChannelHandler,
    private val role: StorageRole,
) {
    suspend operator fun invoke() {
        val descriptor = handler.mgr.currentDescriptor(role)
        // With no descriptor the display name is an empty string, never null.
        val displayName = descriptor?.displayName ?: ""

        // Only type and displayName come from the manager; both byte counts are fixed at -1,
        // availability at false, and speed and dialect at null.
        val map = mapOf(
            "type" to handler.mgr.currentTargetType(role),
            "displayName" to displayName,
            "freeBytes" to -1L,
            "totalBytes" to -1L,
            "available" to false,
            "lastMbps" to null,
            "negotiatedSmbDialect" to null,
            "hasPassword" to false,
        )

        result.success(map)
    }
}
