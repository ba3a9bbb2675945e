package com.example.iptv_client

import com.example.iptv_client.storage.StorageManager
import com.example.iptv_client.storage.StorageRole
import com.example.iptv_client.storage.StorageTarget

/**
 * Active storage target for [role].
 */
internal suspend fun maybeRouteTarget(manager: StorageManager, role: StorageRole): StorageTarget? =
    manager.activeTarget(role)
