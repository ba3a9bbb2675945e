package com.example.iptv_client.storage

/**
 * What getStorageSnapshot answers: the target types that can be chosen now, the database role's
 * current target and the type to suggest.
 */
data class StorageSnapshot(
    val availableTypes: List<String>,
    val current: Map<String, Any?>,
    val recommendedType: String,
) {
    fun toMap(): Map<String, Any?> = mapOf(
        "availableTypes" to availableTypes,
        "current" to current,
        "recommendedType" to recommendedType,
    )
}
