package com.example.iptv_client.overnight

/**
 * The time an alarm was armed for, and whether it was armed as an exact alarm.
 */
data class ArmResult(
    val at: Long,
    val exact: Boolean,
)
