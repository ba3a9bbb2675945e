/*
 * Sealed base for target descriptions; each subclass supplies a type tag and display name.
 */
package com.example.iptv_client.storage

/**
 * Описание ОДНОГО target'а.
 */
sealed class TargetDescriptor {
    abstract val type: String
    abstract val displayName: String
}
