package com.example.iptv_client.storage

import android.util.Log
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class StorageChannelHandler(
    private val mgr: StorageManager,
    private val scope: CoroutineScope,
) : MethodChannel.MethodCallHandler {

    /**
     * Reply shape for `listRecordings`: one map per `.ts` entry with its name,
     * size and mtime, plus `sidecarJson`, the raw text of the matching `.json`
     * sidecar, or null when none could be read.
     */
    private fun listRecordings(call: MethodCall, result: MethodChannel.Result) {
        val role = parseRole(call)
        scope.launch {
            val target = mgr.activeTarget(role)
            val entries = when (target) {
                // A failing dedicated listing counts as empty and falls back to a filtered list().
                is RawPathStorage -> runCatching { target.listRecordingsTs() }.getOrDefault(emptyList()).ifEmpty {
                    target.list().filter { it.name.endsWith(".ts") }
                }
                is SmbStorageTarget -> target.list().filter { it.name.endsWith(".ts") }
                else -> emptyList()
            }
            val payload = entries.map { entry ->
                val sidecarJson = readExternalSidecar(
                    target = target,
                    name = entry.name.removeSuffix(".ts") + ".json",
                )
                mapOf(
                    "name" to entry.name,
                    "sizeBytes" to entry.sizeBytes,
                    "mtimeMs" to entry.lastModifiedMs,
                    "sidecarJson" to sidecarJson,
                )
            }
            // Flutter requires replies on the platform main thread, so the result hops back from
            // the scope's dispatcher.
            withContext(Dispatchers.Main) { result.success(payload) }
        }
    }

    /**
     * Try to read an external sidecar JSON by basename from the active
     * storage target. Returns null when the file doesn't exist or reading
     * fails.
     *
     * Only RawPath and SMB targets are handled; any other target yields null.
     */
    private suspend fun readExternalSidecar(target: StorageTarget, name: String): String? = when (target) {
        is RawPathStorage -> readRawPathSidecar(target, name)
        is SmbStorageTarget -> runCatching {
            target.openInputStream(name).use { it.readBytes().toString(Charsets.UTF_8) }
        }.getOrNull()
        else -> null
    }

    private suspend fun readRawPathSidecar(target: RawPathStorage, name: String): String? {
        // Path 1: read through the target's own input stream.
        val viaTarget = runCatching {
            target.openInputStream(name).use { it.readBytes().toString(Charsets.UTF_8) }
        }.getOrNull()
        // The direct file read runs only when the stream read threw; any successful stream read
        // wins, even of an empty file.
        if (viaTarget != null) return viaTarget
        // Path 2: direct file read under the resolved recordings folder.
        return runCatching {
            // Because runCatching is inline, this return null exits readRawPathSidecar itself, so
            // a missing recordings folder returns null without the debug log.
            val dir = target.getRecordingsDirPath() ?: return null
            val file = java.io.File(dir, name)
            // readText decodes as UTF-8 by default, matching path 1.
            if (file.exists() && file.isFile) file.readText() else null
        }.fold(
            onSuccess = { it },
            onFailure = {
                Log.d("TivraStorageCh", "readExternalSidecar($name) failed: ${it.message}")
                null
            },
        )
    }

}
