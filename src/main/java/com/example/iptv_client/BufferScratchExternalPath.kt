package com.example.iptv_client

import com.example.iptv_client.storage.RawPathStorage
import com.example.iptv_client.storage.StorageTarget

/**
 * Path of the scratch directory for [bufferId] on a raw-path [target].
 */
internal suspend fun bufferScratchExternalPath(target: StorageTarget, bufferId: String): String? =
    (target as RawPathStorage).getBufferDirPath(bufferId)
