package com.example.iptv_client.storage

/**
 * Per-channel codec-decision cache: remembers whether a channel needs the AAC
 * bitstream filter, so the same stream isn't re-probed on every zap.
 * [getAacBsf] returns null when nothing is known for the key yet.
 */
interface LiveBufferCodecCache {
    /**
     * Null is distinct from false: null means unknown, false means no filter is needed.
     */
    fun getAacBsf(key: String): Boolean?
    fun putAacBsf(key: String, aacBsf: Boolean)
}
