package com.example.iptv_client.storage

import java.util.concurrent.ConcurrentHashMap

/**
 * Process-lifetime in-memory codec cache. Entries are lost when the process dies.
 */
class InMemoryLiveBufferCodecCache : LiveBufferCodecCache {
    /**
     * ConcurrentHashMap lets concurrent zaps read and write without a lock.
     */
    private val map = ConcurrentHashMap<String, Boolean>()
    /**
     * An absent key returns null, which callers treat as not yet probed.
     */
    override fun getAacBsf(key: String): Boolean? = map[key]
    override fun putAacBsf(key: String, aacBsf: Boolean) { map[key] = aacBsf }
}
