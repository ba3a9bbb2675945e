package com.example.iptv_client.storage

import android.content.Context
import android.os.StatFs
import android.util.Log
import com.example.iptv_client.LocalStreamingServer
import com.example.iptv_client.RecordingForegroundService
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.InputStream
import java.security.MessageDigest
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

class StorageChannelHandler(
    private val ctx: Context,
    private val mgr: StorageManager,
    private val scope: CoroutineScope,
) : MethodChannel.MethodCallHandler {

    companion object {
        /** File name of a recording stored on an external target. */
        @JvmStatic
        fun externalRecordingFilename(recordingId: String): String = "$recordingId.ts"
    }

    // ── External media URL ───────────────────────────────────────────────────

    private fun getExternalMediaUrl(call: MethodCall, result: MethodChannel.Result) {
        // Errors always go back through success as {url: null, error}. result.error is never used.
        fun reply(url: String?, error: String?) =
            result.success(mapOf("url" to url, "error" to error))

        // Arguments that are not a map count as empty, so relativePath is missing and fails the
        // check below.
        val args = call.arguments as? Map<*, *> ?: emptyMap<String, Any?>()
        val rel = args["relativePath"] as? String
        if (!isSafeRelativePath(rel)) {
            reply(null, "invalid relativePath")
            return
        }

        // Refuse paths without a plain lowercase alphanumeric extension.
        val ext = rel!!.substringAfterLast('.', "").lowercase(Locale.ROOT)
        // Extensions like "m-4" or "ts~" are also rejected.
        if (ext.isEmpty() || ext.any { it !in 'a'..'z' && it !in '0'..'9' }) {
            reply(null, "relativePath has no usable extension")
            return
        }

        scope.launch {
            try {
                // Ranged reads must hit the SMB share this path came from, so
                // only an explicitly supplied server+share qualifies, never the
                // active target.
                val target = explicitSmbTarget(args)
                if (target == null) {
                    withContext(Dispatchers.Main) {
                        reply(null, "external share has no explicit server+share; not in a configured external target")
                    }
                    return@launch
                }
                val size = target.statFile(rel)
                // A zero-length file is reported as not found, the same as a missing one.
                if (size == null || size <= 0L) {
                    withContext(Dispatchers.Main) { reply(null, "not found on share") }
                    return@launch
                }
                // The id depends only on server, share, subPath and rel, so the same file always
                // maps to the same id. The SHA-1 gives 20 bytes, which is 40 hex characters.
                val key = listOf(args["server"], args["share"], args["subPath"], rel).joinToString("|")
                val id = MessageDigest.getInstance("SHA-1")
                    .digest(key.toByteArray(Charsets.UTF_8))
                    .joinToString("") { "%02x".format(it) }
                // Each range opens its own random-access reader; fall back to
                // open+skip only if that open fails (logged once).
                var rafFail = false
                // Called once per requested range with its start offset. The callback is
                // synchronous, so the suspending open is driven with runBlocking on the calling
                // thread.
                val open: (Long) -> InputStream = { start ->
                    try {
                        @Suppress("RunBlocking")
                        runBlocking { target.openAt(rel) { start } }
                    } catch (t: Throwable) {
                        // The flag only limits the warning to one per request. Every range still
                        // tries the random-access open first before falling back.
                        if (!rafFail) {
                            rafFail = true
                            Log.w(
                                "TivraStorageCh",
                                "getExternalMediaUrl: RAF open failed for $rel (${t.message}); falling back to open+skip",
                            )
                        }
                        openWithSkip(target, rel, start)
                    }
                }
                val url = LocalStreamingServer.registerExternalMedia(id, ext, size, open)
                withContext(Dispatchers.Main) { reply(url, null) }
            } catch (t: Throwable) {
                Log.w("TivraStorageCh", "getExternalMediaUrl($rel) failed: ${t.message}")
                withContext(Dispatchers.Main) { reply(null, t.message ?: t.toString()) }
            }
        }
    }

    // ── Recordings dir ────────────────────────────────────────────────────────

    private fun getRecordingsDir(call: MethodCall, result: MethodChannel.Result) {
        val role = parseRole(call)
        scope.launch {
            val target = mgr.activeTarget(role)
            // Targets that are not RawPathStorage reply with a null path.
            val path = (target as? RawPathStorage)?.getRecordingsDirPath()
            withContext(Dispatchers.Main) { result.success(mapOf("path" to path)) }
        }
    }

    // ── Local recordings dir ──────────────────────────────────────────────────

    private fun getLocalRecordingsDir(call: MethodCall, result: MethodChannel.Result) {
        val legacyPath = call.argument<String>("legacyPath")
        // Resolved off the main thread.
        if (legacyPath != null && legacyPath.isNotBlank()) {
            scope.launch {
                val legacy = try {
                    // Prefer the adopted recordings dir; fall back to the
                    // legacy path when none is available. One free-space read
                    // serves both the adoption check and the log.
                    val free = internalFreeBytesFor(legacyPath)
                    val adopted =
                        RecordingForegroundService
                            .adoptedRecordingsDirOrNull(ctx, free)
                    Log.i(
                        "TivraStorageCh",
                        "getLocalRecordingsDir: legacy=$legacyPath internalFree=$free " +
                            "chosen=${adopted ?: legacyPath}",
                    )
                    adopted ?: legacyPath
                } catch (t: Throwable) {
                    Log.w(
                        "TivraStorageCh",
                        "getLocalRecordingsDir failed, using legacy: ${t.message}",
                    )
                    legacyPath
                }
                withContext(Dispatchers.Main) {
                    result.success(mapOf("path" to legacy))
                }
            }
            return
        }
        // Nothing to resolve: echo the given value back.
        result.success(mapOf("path" to legacyPath))
    }

    /** Free bytes on the mount backing [path], walking up to the nearest
     *  existing ancestor (the path itself may not exist yet). Falls back to
     *  the app files dir, and to 0 if that stat fails too. */
    private fun internalFreeBytesFor(path: String): Long {
        var f: File? = File(path)
        // For example, "/data/x/rec/new" walks up to "/data/x" if only that exists.
        while (f != null && !f.exists()) f = f.parentFile
        return try {
            // If no ancestor exists, as with a relative path, the app files dir is used instead.
            StatFs((f ?: ctx.filesDir).path).availableBytes
        } catch (t: Throwable) {
            try {
                StatFs(ctx.filesDir.path).availableBytes
            } catch (t2: Throwable) {
                0L
            }
        }
    }

}
