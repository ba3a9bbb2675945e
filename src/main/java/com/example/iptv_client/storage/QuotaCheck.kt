package com.example.iptv_client.storage

/**
 * Space on a role's active target, as checkQuota answers it. Sizes are -1 when unknown or when
 * the role has no target.
 */
internal class QuotaCheck(private val mgr: StorageManager) {
    suspend fun quotaSnapshotMap(role: StorageRole): Map<String, Any?> {
        val target = mgr.activeTarget(role)
        return mapOf(
            "role" to role.name.lowercase(),
            "type" to mgr.currentTargetType(role),
            "freeBytes" to (target?.getFreeBytes() ?: -1L),
            "totalBytes" to (target?.getTotalBytes() ?: -1L),
        )
    }
}
