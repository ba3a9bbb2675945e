package com.example.iptv_client

/**
 * Reference count for keeping the device awake while playback is in progress, in
 * Android-free JVM form. Releasing at zero is a no-op, so extra releases cannot
 * drive the count negative.
 */
class KeepAwakeRefCount {
    var count = 0
        private set

    /** Returns true only on the 0 -> 1 transition, i.e. when the system gates must be applied. */
    fun acquire(): Boolean {
        count++
        return count == 1
    }

    /** Returns true only on the 1 -> 0 transition, i.e. when the system gates must be dropped. */
    fun release(): Boolean {
        // An unbalanced release returns false and leaves the count at 0. For example acquire,
        // acquire, release leaves 1 and returns false.
        if (count == 0) return false
        count--
        return count == 0
    }
}
