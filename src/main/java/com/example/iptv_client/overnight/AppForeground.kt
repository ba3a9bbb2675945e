package com.example.iptv_client.overnight

/**
 * Process-wide "is the app on screen right now?" bits for the overnight
 * service.
 *
 * Two fields, because "alive" and "resumed" are not the same: the activity can
 * exist without being in front of the user.
 */
object AppForeground {
    /** `MainActivity` is created and not yet destroyed. */
    @Volatile
    var activityAlive: Boolean = false

    /** `MainActivity` is resumed — actually in front of the user. */
    @Volatile
    var activityResumed: Boolean = false
}
