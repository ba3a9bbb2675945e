/*
 * Stand-in for the device's video and audio decoders (part of Host.install): registers
 * Robolectric's shadow codecs (ShadowMediaCodec / ShadowMediaCodecList) for H.264 and AAC, the
 * formats the provider stand-in streams, so ExoPlayer plays them under Robolectric. Video access
 * units pass through as "frames" in decode order (the provider's clip has no B-frames); each AAC
 * frame comes out as 1024 samples of 16-bit silence for the configured channel count, which
 * ShadowAudioClock plays at the stream's pace.
 */
package stubs

import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaCrypto
import android.media.MediaFormat
import android.view.Surface
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import java.nio.ByteBuffer

object ShadowCodecs {
    fun register() {
        add("stub.video.avc", MediaFormat.MIMETYPE_VIDEO_AVC, object : ShadowMediaCodec.CodecConfig.Codec {
            override fun process(input: ByteBuffer, output: ByteBuffer) {
                output.put(input)
            }
        })
        add("stub.audio.aac", MediaFormat.MIMETYPE_AUDIO_AAC, object : ShadowMediaCodec.CodecConfig.Codec {
            @Volatile private var channels = 2

            override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
                channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT, 2)
            }

            override fun process(input: ByteBuffer, output: ByteBuffer) {
                input.position(input.limit())
                output.put(ByteArray(minOf(1024 * 2 * channels, output.remaining())))
            }
        })
    }

    private fun add(name: String, mime: String, codec: ShadowMediaCodec.CodecConfig.Codec) {
        val caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(MediaFormat().apply { setString(MediaFormat.KEY_MIME, mime) })
        if (mime.startsWith("video/")) {
            caps.setProfileLevels(arrayOf(CodecProfileLevel().apply {
                profile = CodecProfileLevel.AVCProfileHigh
                level = CodecProfileLevel.AVCLevel52
            }))
            caps.setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible))
        }
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setCapabilities(caps.build()).build())
        ShadowMediaCodec.addDecoder(name, ShadowMediaCodec.CodecConfig(200_000, 200_000, codec))
    }
}
