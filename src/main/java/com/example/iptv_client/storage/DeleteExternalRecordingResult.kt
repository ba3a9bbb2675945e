/*
 * Replies to Flutter with a success map whose flag carries whether the recording was deleted.
 */
package com.example.iptv_client.storage

import io.flutter.plugin.common.MethodChannel

internal class DeleteExternalRecordingResult(
    private val result: MethodChannel.Result,
    private val deleted: Boolean,
) {
    suspend operator fun invoke() {
        result.success(mapOf("success" to deleted))
    }
}
