package com.example.iptv_client

import androidx.media3.exoplayer.ExoTimeoutException

/**
 * Maps the timeout operation Media3 carries in an [ExoTimeoutException]
 * to a short label.
 */
object PlayerTimeoutCause {
    const val DETACH_SURFACE_TIMEOUT_MS = 3500L
    const val RELEASE_TIMEOUT_MS = 500L

    /**
     * Any operation value outside 1..3 maps to "undefined".
     */
    fun label(operation: Int): String = when (operation) {
        1 -> "release"
        2 -> "foreground-mode"
        3 -> "detach-surface"
        else -> "undefined"
    }

    /** Looks up to 8 levels down the cause chain for a timeout. */
    fun operationOf(error: Throwable?): String? {
        var current = error
        var depth = 0
        // The depth cap bounds the walk even when a cause chain loops back on itself.
        while (current != null && depth < 8) {
            if (current is ExoTimeoutException) return label(current.timeoutOperation)
            current = current.cause
            depth++
        }
        return null
    }

    /**
     * Yields text such as " timeout=release", or nothing when the chain holds no timeout.
     */
    fun suffix(error: Throwable?): String =
        operationOf(error)?.let { " timeout=$it" }.orEmpty()
}
