/*
 * Stand-in for the device's audio output clock (part of the start and the tests): Robolectric's
 * ShadowAudioTrack counts every frame written as played at once, so ExoPlayer's audio clock ran
 * as fast as data arrived and video frames fell behind it and were dropped. Here the playback head
 * moves at the track's sample rate while the track plays, on the clock ExoPlayer reads, and never
 * past what was written; a flush sets it back to 0. Registered through robolectric.properties.
 */
package stubs

import android.media.AudioTrack
import android.os.SystemClock
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

@Implements(AudioTrack::class)
class ShadowAudioClock : ShadowAudioTrack() {
    @RealObject private lateinit var track: AudioTrack
    private var head = 0L
    private var carry = 0L
    private var lastMs = -1L

    @Implementation
    public override fun getPlaybackHeadPosition(): Int {
        val now = SystemClock.elapsedRealtime()
        if (track.playState == AudioTrack.PLAYSTATE_PLAYING && lastMs >= 0) {
            carry += (now - lastMs) * track.sampleRate
            head += carry / 1000
            carry %= 1000
        }
        lastMs = now
        head = minOf(head, super.getPlaybackHeadPosition().toLong())
        return head.toInt()
    }

    @Implementation
    public override fun flush() {
        super.flush()
        head = 0
    }
}
