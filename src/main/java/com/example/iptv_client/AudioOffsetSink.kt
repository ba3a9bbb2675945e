package com.example.iptv_client

import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.ForwardingAudioSink

/**
 * AudioSink que aplica o deslocamento de [AudioOffset.offsetMs] à posição de áudio reportada ao
 * ExoPlayer.
 */
@OptIn(UnstableApi::class)
class AudioOffsetSink(
    sink: AudioSink,
    // Fonte do offset; por padrão o valor global de AudioOffset.
    private val offsetMs: () -> Int = { AudioOffset.offsetMs },
) : ForwardingAudioSink(sink) {

    override fun getCurrentPositionUs(sourceEnded: Boolean): Long =
        AudioOffset.shiftPositionUs(super.getCurrentPositionUs(sourceEnded), offsetMs(), playbackParameters.speed)
}
