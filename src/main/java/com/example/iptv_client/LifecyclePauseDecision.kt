package com.example.iptv_client

/**
 * Decides whether playback should be paused when the activity leaves the foreground.
 *
 * In split-screen ([inMultiWindow]) and PiP ([inPip]) the video stays onscreen, so
 * playback is not paused there.
 */
object LifecyclePauseDecision {

    /**
     * @param isPlaying true when the player is playing.
     * @param inMultiWindow true in a split-screen / freeform configuration where video stays
     *   onscreen.
     * @param inPip true in PiP — same reasoning.
     */
    fun shouldPause(
        isPlaying: Boolean,
        inMultiWindow: Boolean,
        inPip: Boolean,
    ): Boolean = isPlaying && !inMultiWindow && !inPip

    /**
     * @param isChangingConfigurations true when [android.app.Activity.isChangingConfigurations]
     *   returned true at onStop, i.e. the activity is about to be re-created; playback is not
     *   paused then.
     */
    fun shouldPauseOnStop(
        isPlaying: Boolean,
        isChangingConfigurations: Boolean,
    ): Boolean = isPlaying && !isChangingConfigurations
}
