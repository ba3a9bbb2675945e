/*
 * Defines the contract for a storage backend: suspend calls for availability, free and total
 * capacity, streamed writes and reads by filename, listing and deletion. An optional recursive
 * walk returns an empty list unless a subclass overrides it. Each target keeps the
 * TargetDescriptor it was built with. Extension functions turn a descriptor into a string-keyed
 * map by subtype and build an smb display name.
 */
package com.example.iptv_client.storage

import java.io.InputStream
import java.io.OutputStream

/**
 * Хранилище, в директорию которого пишутся и читаются файлы.
 */
abstract class StorageTarget(val descriptor: TargetDescriptor) {

    abstract suspend fun isAvailable(): Boolean
    abstract suspend fun getFreeBytes(): Long
    abstract suspend fun getTotalBytes(): Long

    abstract suspend fun openOutputStream(filename: String): OutputStream
    abstract suspend fun openInputStream(filename: String): InputStream
    abstract suspend fun list(): List<StorageEntry>
    abstract suspend fun delete(filename: String): Boolean

    /**
     * Рекурсивный список файлов. Default impl возвращает пусто.
     *
     * [maxDepth] ограничивает обход (4 по умолчанию). [extensions] фильтрует
     * по расширению.
     */
    open suspend fun walk(
        maxDepth: Int = DEFAULT_WALK_DEPTH,
        extensions: Set<String>,
    ): List<WalkEntry> = emptyList()

    /**
     * Последний замеренный write throughput (MB/s).
     */
    @Volatile
    var lastMbps: Double? = null
        internal set

    companion object {
        const val DEFAULT_WALK_DEPTH = 4
        const val MAX_WALK_ENTRIES = 50_000
    }
}

/**
 * No else branch is needed because TargetDescriptor is sealed, and every map starts with type and
 * displayName.
 */
fun TargetDescriptor.toMap(): Map<String, Any?> = when (this) {
    is SafDescriptor -> mapOf(
        "type" to type,
        "displayName" to displayName,
        "treeUriString" to treeUriString,
    )
    is UsbDirectDescriptor -> mapOf(
        "type" to type,
        "displayName" to displayName,
        "volumeUuid" to volumeUuid,
        "rootRel" to rootRel,
    )
    is SmbDescriptor -> mapOf(
        "type" to type,
        "displayName" to displayName,
        "server" to server,
        "share" to share,
        "subPath" to subPath,
        "username" to username,
    )
}

fun SmbDescriptor.Companion.buildDisplayName(
    server: String,
    share: String,
    subPath: String,
): String {
    val base = "smb://$server/$share"
    if (subPath.isBlank()) return base
    return "$base/$subPath"
}
