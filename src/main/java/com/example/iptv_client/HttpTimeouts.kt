package com.example.iptv_client

/**
 * Socket timeouts, in milliseconds, for stream connections. The choice depends on whether
 * the stream has already reached the ready state.
 */
object HttpTimeouts {
    const val CONNECT_MS = 10_000

    /** Read timeout for a VOD stream that has not yet reached ready. */
    const val VOD_READ_MS = 45_000

    /** Read timeout once a stream has reached ready. */
    const val LIVE_READ_MS = 15_000

    /** Connect timeout for a live stream that has not yet reached ready. */
    const val LIVE_FIRST_CONNECT_MS = 5_000

    /** Live connect timeout, given whether the stream ever reached ready. */
    fun liveConnectMs(reachedReady: Boolean) =
        if (reachedReady) CONNECT_MS else LIVE_FIRST_CONNECT_MS

    /**
     * Once ready, VOD uses the 15 s live read timeout. Before that it allows 45 s.
     */
    fun vodReadMs(reachedReady: Boolean) =
        if (reachedReady) LIVE_READ_MS else VOD_READ_MS
}
