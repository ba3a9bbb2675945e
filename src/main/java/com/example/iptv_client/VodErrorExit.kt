package com.example.iptv_client

/**
 * Exit policy for VOD playback errors: every error finishes the player,
 * and the last error code is the reported result.
 */
internal object VodErrorExit {
    /**
     * Whether the player finishes on the error [code]; always true.
     */
    fun shouldFinish(
        code: String,
        everReady: Boolean,
    ): Boolean = true

    /** The error code reported as the result: the last one seen. */
    fun resultErrorCode(
        lastErrorCode: String?,
        everReady: Boolean,
    ): String? = lastErrorCode
}
