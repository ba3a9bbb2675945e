package com.example.iptv_client

import com.example.iptv_client.storage.StorageManager
import com.example.iptv_client.storage.StorageRole
import com.example.iptv_client.storage.StorageTarget

/**
 * Storage target for the orphaned buffer sweep: the active target for the buffer role.
 */
internal suspend fun sweepTarget(manager: StorageManager): StorageTarget? = manager.activeTarget(StorageRole.BUFFER)
