package com.example.iptv_client.storage

/**
 * Storage capability that resolves directories as raw filesystem paths.
 */
interface RawPathStorage {
    /** Whether raw filesystem paths can currently be written. */
    suspend fun isRawWritable(): Boolean

    /** Directory path of the buffer with the given [bufferId]. */
    suspend fun getBufferDirPath(bufferId: String): String?

    /** Root directory path that holds all buffers. */
    suspend fun getBufferRootDirPath(): String?

    /** Directory path of the recordings folder. */
    suspend fun getRecordingsDirPath(): String?

    /** `.ts` recordings found in the recordings folder. */
    suspend fun listRecordingsTs(): List<StorageEntry>
}
