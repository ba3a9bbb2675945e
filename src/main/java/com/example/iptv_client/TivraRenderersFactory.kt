package com.example.iptv_client

import android.content.Context
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.audio.AudioCapabilities
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink

/**
 * The Tivra renderer policy:
 *
 * - Extension (software) renderers are enabled:
 *   [DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON].
 * - [setEnableDecoderFallback] lets a failing decoder fall back to
 *   another one at runtime.
 * - Audio sinks get wrapped in [AudioOffsetSink].
 */
class TivraRenderersFactory(
    context: Context,
    /**
     * True keeps the platform-default sink, so compressed audio may be
     * passed through. False builds a PCM-only sink.
     */
    private val audioPassthrough: Boolean,
) : DefaultRenderersFactory(context) {
    init {
        setEnableDecoderFallback(true)
        setExtensionRendererMode(EXTENSION_RENDERER_MODE_ON)
    }

    override fun buildAudioSink(
        context: Context,
        enableFloatOutput: Boolean,
        enableAudioOutputPlaybackParams: Boolean,
    ): AudioSink? {
        // audioPassthrough is fixed per factory, so every renderer built by it gets the same
        // branch.
        val sink = if (audioPassthrough) {
            super.buildAudioSink(
                context, enableFloatOutput, enableAudioOutputPlaybackParams)
        } else {
            pcmOnlySink(enableFloatOutput, enableAudioOutputPlaybackParams)
        }
        // A null sink from either branch stays null instead of being wrapped, so callers still see
        // no sink.
        return sink?.let { AudioOffsetSink(it) }
    }

    // Builds the same audio sink the renderers get; fails if none is built.
    fun createAudioSink(context: Context): AudioSink =
        buildAudioSink(context, enableFloatOutput = false,
            enableAudioOutputPlaybackParams = false)
            ?: error("no audio sink")

    /**
     * Uses the fixed default capabilities instead of probing the output device, so this sink
     * advertises no compressed encodings and audio is decoded to PCM.
     */
    private fun pcmOnlySink(
        enableFloatOutput: Boolean,
        enableAudioOutputPlaybackParams: Boolean,
    ): AudioSink = DefaultAudioSink.Builder()
        .setAudioCapabilities(AudioCapabilities.DEFAULT_AUDIO_CAPABILITIES)
        .setEnableFloatOutput(enableFloatOutput)
        .setEnableAudioOutputPlaybackParameters(enableAudioOutputPlaybackParams)
        .build()
}
