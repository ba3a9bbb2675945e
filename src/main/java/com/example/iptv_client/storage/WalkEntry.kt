package com.example.iptv_client.storage

/**
 * Entry из [StorageTarget.walk] — те же поля что [StorageEntry], плюс
 * relativePath.
 */
data class WalkEntry(
    val relativePath: String,
    val name: String,
    val sizeBytes: Long,
    val lastModifiedMs: Long,
)
