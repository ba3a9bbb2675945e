/*
 * Bridges one Flutter texture to a Media3PlayerCore. The constructor wraps the texture entry's
 * SurfaceTexture in a Surface, builds the core with callbacks that turn each player event into a
 * map keyed by "event", and then attaches the surface to the core. After that, every Media3Handle
 * call goes straight to the core, with text and audio selection mapped to Media3 track types.
 * Dispose tears the three resources down in reverse order of their dependencies.
 */
package com.example.iptv_client

import android.content.Context
import android.util.Log
import android.view.Surface
import androidx.media3.common.C
import io.flutter.plugin.common.EventChannel
import io.flutter.view.TextureRegistry

/**
 * One native playback engine instance bound to one Flutter texture: it
 * renders frames into a Flutter [TextureRegistry.SurfaceTextureEntry] and
 * forwards player events to the Flutter event sink. It is a thin wrapper
 * over [Media3PlayerCore]; every playback behavior runs through that core.
 */
class TivraMedia3PlayerInstance(
    context: Context,
    private val entry: TextureRegistry.SurfaceTextureEntry,
    url: String,
    formatHint: String?,
    profile: String? = null,
    /** The sink Dart listens on now, read at each event; null drops the event. */
    private val eventSink: () -> EventChannel.EventSink?,
) : Media3Handle {
    /**
     * Fixed at construction; it identifies the texture in every log line this instance writes.
     */
    val textureId: Long = entry.id()
    /**
     * Owned by this instance and released in dispose, after the core no longer uses it.
     */
    private val surface = Surface(entry.surfaceTexture())

    init {
        Log.i(TAG, "init textureId=$textureId url=$url formatHint=$formatHint")
    }

    // Reports a core error together with the core's last error detail.
    private fun onError(code: String, message: String) {
        // The detail is read from the core when the error arrives, so it is sent together with
        // that error's code and message.
        eventSink()?.success(mapOf(
            "event" to "error", "code" to code,
            "message" to message, "detail" to core.lastErrorDetail))
    }

    private val core = Media3PlayerCore(
        context, url, formatHint, profile,
        onStateChanged = { s ->
            eventSink()?.success(mapOf("event" to "stateChanged", "state" to s))
        },
        onIsPlayingChanged = { p ->
            eventSink()?.success(mapOf("event" to "isPlayingChanged", "isPlaying" to p))
        },
        onError = ::onError,
        onVideoSizeChanged = { w, h ->
            eventSink()?.success(mapOf("event" to "videoSizeChanged", "width" to w, "height" to h))
        },
        onVideoLimited = { w, h ->
            eventSink()?.success(mapOf("event" to "videoLimited", "width" to w, "height" to h))
        },
    )

    /**
     * Kotlin runs init blocks and property initializers in declaration order, so this block must
     * stay below core or attachSurface would run on an unset property.
     */
    init {
        Log.i(TAG, "attach textureId=$textureId backend=surfacetexture")
        core.attachSurface(surface)
    }

    override fun play() = core.play()

    override fun pause() = core.pause()

    override fun seekTo(ms: Long) = core.seekTo(ms)

    override fun setVolume(volume: Float) = core.setVolume(volume)

    override fun positionMs(): Long = core.positionMs()

    override fun durationMs(): Long = core.durationMs()

    override fun isPlaying(): Boolean = core.isPlaying

    override fun volume(): Float = core.volume()

    override fun textTracks(): List<Media3PlayerCore.TrackInfo> = core.textTracks()

    override fun setTextTrack(groupIndex: Int, trackIndex: Int) =
        core.selectTrack(C.TRACK_TYPE_TEXT, groupIndex, trackIndex)

    override fun disableTextTracks() = core.disableTrackType(C.TRACK_TYPE_TEXT)

    override fun disableAudioTracks() = core.disableTrackType(C.TRACK_TYPE_AUDIO)

    override fun streamInfo(): String? = formatStreamInfoLabel(core.streamInfo)

    override fun setUrl(url: String, formatHint: String?, startPositionMs: Long) =
        core.setUrl(url, formatHint, startPositionMs)

    override fun stop() = core.stop()

    override fun seekToLive() = core.seekToLive()

    override fun debugWedgeIfRequested(where: String) = core.debugWedgeIfRequested(where)

    override fun dispose() {
        Log.i(TAG, "dispose textureId=$textureId")
        // The core is released first so nothing renders into the surface or the texture entry
        // after they are freed.
        core.release()
        surface.release()
        entry.release()
    }

    companion object {
        private const val TAG = "TivraMedia3Inst"
    }
}
