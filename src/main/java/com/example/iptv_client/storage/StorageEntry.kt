package com.example.iptv_client.storage

/**
 * Один файл в каталоге target'а.
 */
data class StorageEntry(
    val name: String,
    val sizeBytes: Long,
    val lastModifiedMs: Long,
)
