package com.example.iptv_client

import com.example.iptv_client.storage.RawPathStorage
import com.example.iptv_client.storage.StorageTarget

/**
 * Root directory the orphaned buffer sweep walks on a raw-path [target].
 */
internal suspend fun sweepRootPath(target: StorageTarget): String? = (target as RawPathStorage).getBufferRootDirPath()
