/*
 * Wraps a Media3PlayerCore for live TV and turns its callbacks into event maps. Each event goes to
 * whatever Flutter sink sinkProvider returns at that moment, so events are dropped while it
 * returns null. Video size, open-start and first-frame signals are also relayed to optional hooks
 * that a platform view installs. A stack of attached surfaces lets views come and go while the
 * newest still-valid one is rendered to. Media3Handle commands are delegated straight to the core.
 */
package com.example.iptv_client

import android.content.Context
import android.util.Log
import android.view.Surface
import androidx.media3.common.C
import io.flutter.plugin.common.EventChannel

/**
 * Live TV playback backed by Media3 (ExoPlayer). Forwards player events to the Flutter event sink.
 */
class TivraMedia3LiveCore(
  context: Context,
  url: String,
  formatHint: String?,
  private val sinkProvider: () -> EventChannel.EventSink?,
  profile: String? = null,
) : Media3Handle {

  companion object { private const val TAG = "TivraMedia3Live" }

  private val core: Media3PlayerCore = Media3PlayerCore(
    context = context,
    initialUrl = url,
    formatHint = formatHint,
    profile = profile,
    onStateChanged = { state ->
      if (state == "ready") {
        // A failed probe is only logged, so the stateChanged event below is still sent.
        try {
          val tracks = core.audioTracks()
          Log.i(TAG, "ready: audioTracks=${tracks.joinToString { "${it.label}(sel=${it.isSelected})" }}")
        } catch (t: Throwable) {
          Log.w(TAG, "audioTracks probe failed: $t")
        }
      }
      sinkProvider()?.success(mapOf("event" to "stateChanged", "state" to state))
    },
    onIsPlayingChanged = { isPlaying ->
      sinkProvider()?.success(mapOf("event" to "isPlayingChanged", "isPlaying" to isPlaying))
    },
    onError = { code, message ->
      sinkProvider()?.success(
        mapOf(
          "event" to "error",
          "code" to code,
          "message" to message,
          "url" to core.currentUrl,
          "detail" to core.lastErrorDetail,
        )
      )
    },
    onVideoSizeChanged = { w, h ->
      videoW = w
      videoH = h
      onSizeForView?.invoke(w, h)
      sinkProvider()?.success(mapOf("event" to "videoSizeChanged", "width" to w, "height" to h))
    },
    onVideoLimited = { w, h ->
      limitedSize = w to h
      sinkProvider()?.success(mapOf("event" to "videoLimited", "width" to w, "height" to h))
    },
  ).also { Log.i(TAG, "live core init url=$url formatHint=$formatHint") }.apply {
    // The view-facing hooks read onOpenStartForView and onFirstFrameForView at each call, so a
    // view that installs them later still receives the signals.
    onOpenStart = { onOpenStartForView?.invoke() }
    onFirstFrame = { onFirstFrameForView?.invoke() }
    onConnected = { sinkProvider()?.success(mapOf("event" to "connected")) }
    onCueText = { text -> sinkProvider()?.success(mapOf("event" to "cues", "text" to text)) }
    // The added "event" key sits on the right of +, so it overwrites any "event" entry already in
    // m.
    onHealth = { m -> sinkProvider()?.success(m + ("event" to "health")) }
    onNoPicture = { sinkProvider()?.success(mapOf("event" to "noPicture")) }
  }

  val hasSurface: Boolean get() = core.hasSurface

  /**
   * Every attached Surface in insertion order. The newest one is rendered to; on [removeSurface] of
   * the current tail playback falls back to the newest still-valid survivor.
   */
  private val surfaceStack: MutableList<Surface> = mutableListOf()

  var surfaceSource: (() -> Surface?)?
    get() = core.surfaceSource
    set(v) { core.surfaceSource = v }

  fun renderedVideoFrames() = core.renderedVideoFrames()
  fun bufferedMs() = core.totalBufferedMs()
  fun hasSelectedVideo() = core.hasSelectedVideo()
  /**
   * Holds the last reported size, which stays 0 until the first report. A platform view created
   * after the size arrived uses it to set its aspect ratio at once.
   */
  @Volatile var videoW: Int = 0; private set
  @Volatile var videoH: Int = 0; private set
  var onSizeForView: ((Int, Int) -> Unit)? = null
  var onFirstFrameForView: (() -> Unit)? = null
  var onOpenStartForView: (() -> Unit)? = null
  /**
   * Set only by onVideoLimited and stays null until the core reports a limited size.
   */
  @Volatile var limitedSize: Pair<Int, Int>? = null; private set

  /** True once the player has reached the ready state. */
  val isReady: Boolean get() = core.isReadyState()

  /**
   * Removing first keeps each surface in the stack at most once and moves a re-attached one to the
   * tail. For example, [A, B] with A attached again becomes [B, A].
   */
  fun attachSurface(surface: Surface) {
    surfaceStack.remove(surface)
    surfaceStack.add(surface)
    core.attachSurface(surface)
  }

  /**
   * Remove [surface] from the stack; if it was the current tail, fall back to the next-newest still
   * valid surface. Without one the player's surface is detached.
   */
  fun removeSurface(surface: Surface) {
    // The identity check means only removing the top surface changes what the player renders to.
    // Removing a buried surface only shrinks the stack.
    val wasTail = surfaceStack.lastOrNull() === surface
    surfaceStack.remove(surface)
    if (wasTail) {
      val next = surfaceStack.lastOrNull { it.isValid }
      // The newest valid survivor is taken; invalid ones stay in the stack. With none, the player
      // is detached.
      if (next != null) {
        Log.i(TAG, "surface fell back to survivor")
        core.attachSurface(next)
        return
      }
      core.detachSurface()
    }
  }

  /** Drops every tracked surface and detaches the player's surface. */
  fun detachSurface() {
    surfaceStack.clear()
    core.detachSurface()
  }

  override fun setUrl(url: String, formatHint: String?, startPositionMs: Long) = core.setUrl(url, formatHint, startPositionMs)
  override fun stop() = core.stop()
  override fun seekToLive() = core.seekToLive()
  override fun healthResume(stepNumber: Int, freezeAgeMs: Long) = core.healthResume(stepNumber, freezeAgeMs)
  override fun raceTwin(twinUrl: String, twinFormatHint: String?, onResult: (Map<String, Any?>) -> Unit) =
    core.raceTwin(twinUrl, twinFormatHint, onResult)
  /**
   * Returns null when the core has no stream info or when none of its fields yields a label.
   */
  override fun streamInfo(): String? = formatStreamInfoLabel(core.streamInfo)
  override fun play() = core.play()
  override fun pause() = core.pause()
  override fun seekTo(ms: Long) = core.seekTo(ms)
  override fun setVolume(volume: Float) = core.setVolume(volume)
  override fun positionMs(): Long = core.positionMs()
  override fun durationMs(): Long = core.durationMs()
  override fun isPlaying(): Boolean = core.isPlaying
  override fun volume(): Float = core.volume()
  override fun textTracks(): List<Media3PlayerCore.TrackInfo> = core.textTracks()
  override fun setTextTrack(groupIndex: Int, trackIndex: Int) {
    core.selectTrack(C.TRACK_TYPE_TEXT, groupIndex, trackIndex)
  }
  override fun disableTextTracks() {
    core.disableTrackType(C.TRACK_TYPE_TEXT)
  }
  override fun disableAudioTracks() {
    core.disableTrackType(C.TRACK_TYPE_AUDIO)
  }
  override fun debugWedgeIfRequested(where: String) {
    core.debugWedgeIfRequested(where)
  }
  override fun dispose() {
    Log.i(TAG, "live core dispose")
    core.release()
  }
}
