package com.example.iptv_client.storage

import android.util.Log
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class StorageChannelHandler(
    private val scope: CoroutineScope,
) : MethodChannel.MethodCallHandler {
    companion object {
        private const val TAG = "TivraStorageCh"
        private const val DEFAULT_MAX_BYTES = 256 * 1024
    }

    // Reads a file from the SMB target and replies with its UTF-8 content or an error.
    private fun readTargetFile(call: MethodCall, result: MethodChannel.Result) {
        val args = (call.arguments as? Map<*, *>) ?: emptyMap<Any, Any>()
        val relativePath = args["relativePath"] as? String
        if (!isSafeRelativePath(relativePath)) {
            result.readTargetFileReply(null, "invalid relativePath")
            return
        }
        // Anything not an Int falls back to 256 KiB, and the value is clamped to 1..262144, so 0
        // becomes 1 and 1000000 becomes 262144.
        val maxBytes = (args["maxBytes"] as? Int ?: DEFAULT_MAX_BYTES).coerceIn(1, DEFAULT_MAX_BYTES)
        scope.launch {
            try {
                val target = explicitSmbTarget(args)
                if (target == null) {
                    withContext(Dispatchers.Main) { result.readTargetFileReply(null, "no storage target") }
                    return@launch
                }
                val out = ByteArrayOutputStream()
                val stream = target.openInputStream(relativePath!!)
                stream.use { input ->
                    val buffer = ByteArray(16 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        // Checked before writing, so the buffer never holds more than maxBytes. A
                        // file of exactly maxBytes passes; one byte more fails the whole read
                        // instead of being truncated.
                        if (out.size() + read > maxBytes) {
                            withContext(Dispatchers.Main) {
                                result.readTargetFileReply(null, "file exceeds $maxBytes bytes")
                            }
                            return@launch
                        }
                        out.write(buffer, 0, read)
                    }
                }
                // Decoding once after the full read keeps multibyte UTF-8 characters that span 16
                // KiB chunks intact.
                val content = String(out.toByteArray(), Charsets.UTF_8)
                withContext(Dispatchers.Main) { result.readTargetFileReply(content, null) }
            } catch (e: Throwable) {
                Log.w(TAG, "readTargetFile($relativePath) failed: ${e.message}")
                withContext(Dispatchers.Main) { result.readTargetFileReply(null, e.message ?: e.toString()) }
            }
        }
    }

    /**
     * Every outcome, failures included, goes through success(). The caller must check the "error"
     * key rather than expect a channel error.
     */
    private fun MethodChannel.Result.readTargetFileReply(
        content: String?,
        error: String?,
    ) {
        success(
            mapOf(
                "content" to content,
                "error" to error,
            ),
        )
    }
}
