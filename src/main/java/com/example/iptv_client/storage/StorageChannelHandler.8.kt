package com.example.iptv_client.storage

import android.util.Log
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class StorageChannelHandler(
    private val mgr: StorageManager,
    private val scope: CoroutineScope
) : MethodChannel.MethodCallHandler {

    companion object { private const val TAG = "TivraStorageCh" }

    /// Écrit le sidecar JSON (`filename` + `jsonContent`) sur la cible
    /// renvoyée par `StorageManager.activeTarget(role)` : écriture raw
    /// pour une cible `RawPathStorage`, via `OutputStream` pour une cible
    /// SMB. Répond `success = false` pour tout autre type de cible.
    private fun writeRecordingSidecar(call: MethodCall, result: MethodChannel.Result) {
        val role = parseRole(call)
        val m = call.arguments as? Map<*, *>
        val filename = m?.get("filename") as? String
        val jsonContent = m?.get("jsonContent") as? String
        // A blank filename is rejected, but an empty jsonContent is accepted and writes an empty
        // file.
        if (filename.isNullOrBlank() || jsonContent == null) {
            result.success(mapOf(
                "success" to false,
                "error" to "missing filename/jsonContent"
            ))
            return
        }
        scope.launch {
            val target = mgr.activeTarget(role)
            // Target types other than these two report false instead of throwing.
            val ok: Boolean = when (target) {
                is RawPathStorage -> writeRawSidecar(target, filename, jsonContent)
                is SmbStorageTarget -> writeSmbSidecar(target, filename, jsonContent)
                else -> false
            }
            // Method channel replies are sent on the main thread, whatever dispatcher the scope
            // uses.
            withContext(Dispatchers.Main) {
                result.success(mapOf("success" to ok))
            }
        }
    }

    /// Écriture sur cible raw. Si la cible est inscriptible directement,
    /// le fichier est écrit via `File` dans le dossier des enregistrements ;
    /// sinon on passe par l'`OutputStream` de la cible.
    private suspend fun <T> writeRawSidecar(
        target: T,
        filename: String,
        jsonContent: String
    ): Boolean where T : StorageTarget, T : RawPathStorage = try {
        if (target.isRawWritable()) {
            val installDir = target.getRecordingsDirPath()
            if (installDir.isNullOrEmpty()) {
                Log.w(TAG, "writeRawSidecar: no resolvable recordings dir; skipping mirror")
                false
            } else {
                // Canonicalizing resolves ".." and symlinks before the containment check below.
                val baseDir = File(installDir).canonicalFile
                val dest = File(baseDir, filename).canonicalFile
                // Path.startsWith compares whole name elements, so a sibling like "rec2" does not
                // pass for "rec". Both sides are canonical, so a filename of "../x.json" resolves
                // outside and is rejected.
                if (!dest.toPath().startsWith(baseDir.toPath())) {
                    Log.w(TAG, "writeRawSidecar: filename resolves outside recordings dir")
                    false
                } else {
                    dest.writeText(jsonContent)
                    true
                }
            }
        } else {
            target.openOutputStream(filename).use { os ->
                os.write(jsonContent.toByteArray(Charsets.UTF_8))
            }
            true
        }
    } catch (t: Throwable) {
        Log.w(TAG, "writeRawSidecar failed: ${t.message}", t)
        false
    }

    private suspend fun writeSmbSidecar(
        target: com.example.iptv_client.storage.SmbStorageTarget,
        filename: String,
        jsonContent: String
    ): Boolean = try {
        target.openOutputStream(filename).use { os ->
            os.write(jsonContent.toByteArray(Charsets.UTF_8))
            os.flush()
        }
        true
    } catch (t: Throwable) {
        Log.w(TAG, "writeSmbSidecar failed: ${t.message}", t)
        false
    }

    /// Résout une URL de lecture externe pour l'enregistrement
    /// `recordingId` ; renvoie `null` en cas d'échec.
    private fun getExternalPlaybackUrl(call: MethodCall, result: MethodChannel.Result) {
        val m = call.arguments as? Map<*, *>
        val recordingId = m?.get("recordingId") as? String
        // Bad input still answers through success, with a null path and an error string.
        if (recordingId.isNullOrBlank()) {
            result.success(mapOf("path" to null, "error" to "recordingId missing"))
            return
        }
        scope.launch {
            val url: String? = try {
                buildExternalPlaybackUrl(recordingId)
            } catch (t: Throwable) {
                Log.w(TAG, "getExternalPlaybackUrl($recordingId) failed: ${t.message}", t)
                null
            }
            // A null path means the URL could not be built; the exception is only logged.
            withContext(Dispatchers.Main) { result.success(mapOf("path" to url)) }
        }
    }

}
