/*
 * The ExoPlayer-backed core behind every player: the texture player, the live view and slot
 * players, and the full-screen VOD screen. One ExoPlayer is built from the project's parts
 * (TivraRenderersFactory, BufferPlan load control, TileTrackSelector for multiview, phased HTTP
 * timeouts with the request headers, TivraHlsLoadErrorPolicy) and its events are turned into the
 * callbacks the owners pass in. A one-second tick on the main thread feeds PlaybackHealthMonitor,
 * NoPictureWatch and the no-video heal, and runs the repair steps they ask for. All player calls
 * happen on the main thread.
 */
package com.example.iptv_client

import android.app.ActivityManager
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import android.view.Surface
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.VideoSize
import androidx.media3.common.text.CueGroup
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.TransferListener
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.ui.SubtitleView
import java.util.Locale

@UnstableApi
class Media3PlayerCore(
    context: Context,
    initialUrl: String,
    private var formatHint: String?,
    /** "multiview" for grid tiles; null or anything else plays as [contextLabel] says. */
    val profile: String? = null,
    /** "vod" for the full-screen screen; live otherwise. Also names the core in log lines. */
    private val contextLabel: String = "live",
    private val onStateChanged: (String) -> Unit = {},
    private val onIsPlayingChanged: (Boolean) -> Unit = {},
    private val onError: (code: String, message: String) -> Unit = { _, _ -> },
    private val onVideoSizeChanged: (Int, Int) -> Unit = { _, _ -> },
    private val onVideoLimited: (Int, Int) -> Unit = { _, _ -> },
    private val subtitles: List<SidecarSubtitle> = emptyList(),
    private val initialSubtitleLanguage: String? = null,
    /** Full-screen phased HTTP: VOD timeouts (long first read) instead of the live ones. */
    private val vodHttpTimeouts: Boolean = false,
    private val requestHeaders: Map<String, String> = emptyMap(),
) {
    data class TrackInfo(
        val groupIndex: Int,
        val trackIndex: Int,
        /** What a picker shows: the stream's label, else its language, else "Track N". */
        val label: String,
        val language: String?,
        val isSelected: Boolean,
    )

    data class SidecarSubtitle(
        val url: String,
        val language: String?,
        val label: String?,
        val mimeType: String?,
        val isDefault: Boolean,
    )

    data class StreamInfo(
        val width: Int?,
        val height: Int?,
        val videoCodec: String?,
        val audioCodec: String?,
        val audioChannels: Int?,
    )

    /** One raceTwin call: its reply and the frame count when it started. */
    class TwinProbe(val onResult: (Map<String, Any?>) -> Unit, val framesAtStart: Int)

    private val appContext = context.applicationContext
    val mainHandler = Handler(Looper.getMainLooper())
    private val kind = profile ?: contextLabel

    lateinit var player: ExoPlayer
        private set
    var currentUrl: String = initialUrl
        private set
    var lastErrorDetail: String? = null
        private set
    var firstFrameRendered = false
        private set
    val healthMonitor = PlaybackHealthMonitor(PlaybackHealthMonitor.ladderFor(kind))

    var onOpenStart: (() -> Unit)? = null
    var onFirstFrame: (() -> Unit)? = null
    var onConnected: (() -> Unit)? = null
    var onCueText: ((String) -> Unit)? = null
    var onHealth: ((Map<String, Any?>) -> Unit)? = null
    var onNoPicture: (() -> Unit)? = null
    /** Pulls a valid surface on demand (the view that shows this core), for the re-attach heal. */
    var surfaceSource: (() -> Surface?)? = null

    private var surface: Surface? = null
    val hasSurface: Boolean get() = surface != null
    private var subtitleView: SubtitleView? = null

    /** Read by the HTTP factories on loader threads: the phase the session is in. */
    @Volatile private var reachedReady = false
    @Volatile private var connectedSinceOpen = false
    @Volatile private var bytesSinceOpen = 0L
    private var userPaused = false
    private var foreground = true
    private var released = false
    private var releasing = false
    private var releaseTimedOut = false
    private var awake = false
    private var twinProbe: TwinProbe? = null

    private val noPicture = NoPictureWatch()
    private var noVideoTicks = 0
    private var healAttempts = 0
    private var freezeAtMs = 0L
    private var ticksSinceBeat = 0

    // ── building and opening ──────────────────────────────────────────

    private fun buildPlayer(): ExoPlayer {
        val plan = BufferPlan.forProfile(kind, memoryClassMb())
        val trackSelector = if (profile == "multiview") {
            TileTrackSelector(appContext, this, UhdTileBudget.slots(appContext)) { w, h ->
                mainHandler.post { onVideoLimited(w, h) }
            }
        } else {
            DefaultTrackSelector(appContext)
        }
        val data = DefaultDataSource.Factory(
            appContext,
            PhasedDataSourceFactory(http(ready = false), http(ready = true)) { reachedReady },
        ).setTransferListener(transfers)
        val p = ExoPlayer.Builder(appContext, TivraRenderersFactory(appContext, audioPassthrough))
            .setTrackSelector(trackSelector)
            .setLoadControl(
                DefaultLoadControl.Builder()
                    .setBufferDurationsMs(plan.minBufferMs, plan.maxBufferMs,
                        plan.bufferForPlaybackMs, plan.bufferForPlaybackAfterRebufferMs)
                    .setTargetBufferBytes(plan.targetBufferBytes)
                    .setPrioritizeTimeOverSizeThresholds(plan.prioritizeTimeOverSizeThresholds)
                    .build(),
            )
            .setMediaSourceFactory(
                DefaultMediaSourceFactory(data).setLoadErrorHandlingPolicy(TivraHlsLoadErrorPolicy()),
            )
            .setReleaseTimeoutMs(PlayerTimeoutCause.RELEASE_TIMEOUT_MS)
            .setDetachSurfaceTimeoutMs(PlayerTimeoutCause.DETACH_SURFACE_TIMEOUT_MS)
            .build()
        initialSubtitleLanguage?.let {
            p.trackSelectionParameters =
                p.trackSelectionParameters.buildUpon().setPreferredTextLanguage(it).build()
        }
        p.addListener(listener)
        p.addAnalyticsListener(analytics)
        Log.i(TAG, "[$contextLabel] player built plan=${plan.name} passthrough=$audioPassthrough")
        return p
    }

    private fun http(ready: Boolean): DefaultHttpDataSource.Factory =
        DefaultHttpDataSource.Factory()
            .setConnectTimeoutMs(if (vodHttpTimeouts) HttpTimeouts.CONNECT_MS else HttpTimeouts.liveConnectMs(ready))
            .setReadTimeoutMs(if (vodHttpTimeouts) HttpTimeouts.vodReadMs(ready) else HttpTimeouts.LIVE_READ_MS)
            .setAllowCrossProtocolRedirects(true)
            .setDefaultRequestProperties(requestHeaders)

    private fun memoryClassMb(): Int =
        (appContext.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)?.memoryClass ?: -1

    /** Opens [url] on the current player from [startMs] (C.TIME_UNSET = default position). */
    private fun open(url: String, hint: String?, startMs: Long) {
        currentUrl = url
        formatHint = hint
        reachedReady = false
        connectedSinceOpen = false
        bytesSinceOpen = 0L
        firstFrameRendered = false
        noVideoTicks = 0
        healAttempts = 0
        noPicture.onOpen(SystemClock.elapsedRealtime())
        onOpenStart?.invoke()
        val hls = hint?.lowercase() in setOf("hls", "m3u8") || url.substringBefore('?').endsWith(".m3u8")
        val item = MediaItem.Builder()
            .setUri(url)
            .setMimeType(if (hls) MimeTypes.APPLICATION_M3U8 else null)
            .setSubtitleConfigurations(subtitles.map { sub ->
                MediaItem.SubtitleConfiguration.Builder(Uri.parse(sub.url))
                    .setMimeType(sub.mimeType ?: sidecarMime(sub.url))
                    .setLanguage(sub.language)
                    .setLabel(sub.label)
                    .setSelectionFlags(sidecarSelectionFlags(sub))
                    .build()
            })
            .build()
        if (startMs == C.TIME_UNSET) player.setMediaItem(item) else player.setMediaItem(item, startMs)
        player.prepare()
        emit("[$contextLabel] open ${LiveSurfaceDecision.telemetryLabel(url)} hint=$hint")
    }

    private fun sidecarMime(url: String): String? = when (url.substringBefore('?').substringAfterLast('.').lowercase()) {
        "vtt" -> MimeTypes.TEXT_VTT
        "srt" -> MimeTypes.APPLICATION_SUBRIP
        "ass", "ssa" -> MimeTypes.TEXT_SSA
        "ttml", "xml", "dfxp" -> MimeTypes.APPLICATION_TTML
        else -> null
    }

    /** Swaps to [url]; a swap across the watched/unwatched line gets a fresh player. */
    fun setUrl(url: String, formatHint: String?, startPositionMs: Long) {
        if (released) return
        if (LiveSurfaceDecision.freshDecoderOnSwap(currentUrl, url)) rebuild("swap")
        healthMonitor.onOpen(SystemClock.elapsedRealtime())
        open(url, formatHint, startPositionMs)
        player.playWhenReady = !userPaused
    }

    /** Releases the player and builds a new one with its surface, volume and track choices, not yet opened. */
    private fun rebuild(why: String) {
        emit("[$contextLabel] rebuild player ($why)")
        val (volume, tracks) = player.volume to player.trackSelectionParameters
        releasePlayer()
        player = buildPlayer()
        player.volume = volume
        player.trackSelectionParameters = tracks
        surface?.let { player.setVideoSurface(it) }
    }

    /** Re-opens the current URL: at the live edge for live or buffer streams, else in place. */
    private fun reconnect() {
        val liveEdge = LiveSurfaceDecision.stallRedialAtLiveEdge(player.duration == C.TIME_UNSET, currentUrl)
        open(currentUrl, formatHint, if (liveEdge) C.TIME_UNSET else player.currentPosition)
    }

    // ── transport ─────────────────────────────────────────────────────

    fun play() {
        if (userPaused) noPicture.onSeek(SystemClock.elapsedRealtime())
        userPaused = false
        if (player.playbackState == Player.STATE_IDLE) player.prepare()
        player.play()
    }

    fun pause() {
        userPaused = true
        player.pause()
    }

    fun stop() = player.stop()

    fun seekTo(ms: Long) {
        noPicture.onSeek(SystemClock.elapsedRealtime())
        onMain(SeekOnMainRunnable(ms, this))
    }

    fun seekToLive() {
        healthMonitor.onSeek(SystemClock.elapsedRealtime())
        player.seekToDefaultPosition()
        play()
    }

    fun setVolume(volume: Float) = onMain(SetVolumeOnMainRunnable(volume, this))

    fun volume(): Float = player.volume

    fun positionMs(): Long = player.currentPosition

    /** 0 while the duration is unknown (live streams). */
    fun durationMs(): Long = player.duration.takeIf { it != C.TIME_UNSET } ?: 0L

    val isPlaying: Boolean get() = player.isPlaying

    fun isUserPaused(): Boolean = userPaused

    fun isReadyState(): Boolean = player.playbackState == Player.STATE_READY

    fun isCurrentItemSeekable(): Boolean = player.isCurrentMediaItemSeekable

    fun setScrubbingMode(enabled: Boolean) = player.setScrubbingModeEnabled(enabled)

    fun totalBufferedMs(): Long = player.totalBufferedDuration

    fun renderedVideoFrames(): Int =
        player.videoDecoderCounters?.run { ensureUpdated(); renderedOutputBufferCount } ?: 0

    fun hasSelectedVideo(): Boolean = player.currentTracks.isTypeSelected(C.TRACK_TYPE_VIDEO)

    /** Supervision runs only while the screen is shown (or in split-screen / PiP). */
    fun setHealthForeground(foreground: Boolean) {
        this.foreground = foreground
    }

    private fun onMain(r: Runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) r.run() else mainHandler.post(r)
    }

    // ── surfaces and subtitles ────────────────────────────────────────

    fun attachSurface(surface: Surface) {
        this.surface = surface
        player.setVideoSurface(surface)
    }

    fun detachSurface() {
        surface = null
        player.clearVideoSurface()
    }

    fun attachSubtitleView(view: SubtitleView?) {
        subtitleView = view
        view?.setCues(player.currentCues.cues)
    }

    // ── tracks ────────────────────────────────────────────────────────

    private fun tracksOf(type: Int): List<TrackInfo> =
        player.currentTracks.groups.flatMapIndexed { g, group ->
            if (group.type != type) emptyList()
            else (0 until group.length).map { t -> g to t }
        }.mapIndexed { n, (g, t) ->
            val group = player.currentTracks.groups[g]
            val f = group.getTrackFormat(t)
            val language = f.language?.takeIf { it != C.LANGUAGE_UNDETERMINED }
            val label = f.label ?: language?.let { Locale.forLanguageTag(it).displayLanguage.ifEmpty { it } }
            TrackInfo(g, t, label ?: "Track ${n + 1}", language, group.isTrackSelected(t))
        }

    fun textTracks(): List<TrackInfo> = tracksOf(C.TRACK_TYPE_TEXT)

    fun audioTracks(): List<TrackInfo> = tracksOf(C.TRACK_TYPE_AUDIO)

    fun selectTrack(type: Int, groupIndex: Int, trackIndex: Int) {
        val group = player.currentTracks.groups.getOrNull(groupIndex) ?: return
        if (group.type != type || trackIndex !in 0 until group.length) return
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .setTrackTypeDisabled(type, false)
            .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, trackIndex))
            .build()
    }

    fun disableTrackType(type: Int) {
        player.trackSelectionParameters =
            player.trackSelectionParameters.buildUpon().setTrackTypeDisabled(type, true).build()
    }

    fun areTextTracksDisabled(): Boolean =
        C.TRACK_TYPE_TEXT in player.trackSelectionParameters.disabledTrackTypes

    /** Resolution and codecs of the playing formats; null before any is known. */
    val streamInfo: StreamInfo?
        get() {
            val v = player.videoFormat
            val a = player.audioFormat
            if (v == null && a == null) return null
            return StreamInfo(
                v?.width?.takeIf { it > 0 }, v?.height?.takeIf { it > 0 },
                codecLabel(v?.sampleMimeType), codecLabel(a?.sampleMimeType),
                a?.channelCount?.takeIf { it > 0 },
            )
        }

    private fun codecLabel(mime: String?): String? = when (mime) {
        null -> null
        MimeTypes.VIDEO_H264 -> "H.264"
        MimeTypes.VIDEO_H265 -> "HEVC"
        MimeTypes.AUDIO_AAC -> "AAC"
        MimeTypes.AUDIO_AC3 -> "AC3"
        MimeTypes.AUDIO_E_AC3 -> "E-AC3"
        else -> mime.substringAfter('/').uppercase()
    }

    // ── health ────────────────────────────────────────────────────────

    /** Dart re-opened the stream for a ladder step: continue that freeze episode. */
    fun healthResume(stepNumber: Int, freezeAgeMs: Long) {
        val step = PlaybackHealthMonitor.ladderFor(kind).firstOrNull { it.number == stepNumber } ?: return
        healthMonitor.resumeAt(step, SystemClock.elapsedRealtime(), freezeAgeMs)
        emit("[Health] resumed at step $stepNumber (freeze age ${freezeAgeMs}ms)")
    }

    /**
     * Opens [twinUrl] off the main thread while this stream keeps trying; [onResult] gets one map
     * with `outcome`: "twin" (switched to it), "primary" (this stream moved again first),
     * "twinFailed" (with `error`) or "superseded" (a newer race or a release came first).
     */
    fun raceTwin(twinUrl: String, twinFormatHint: String?, onResult: (Map<String, Any?>) -> Unit) {
        // A race still running gets its one reply ("superseded") when its probe finishes.
        val probe = TwinProbe(onResult, renderedVideoFrames())
        twinProbe = probe
        emit("[Health] racing twin ${LiveSurfaceDecision.telemetryLabel(twinUrl)}")
        val source = http(reachedReady).createDataSource()
        Thread(TwinProbeOpen(source, twinUrl, this, probe, twinFormatHint.orEmpty()), "tivra-twin-probe").start()
    }

    fun finishTwinProbe(probe: TwinProbe, error: Throwable?, twinUrl: String, twinFormatHint: String) {
        if (released || probe !== twinProbe) {
            probe.onResult(mapOf("outcome" to "superseded"))
            return
        }
        twinProbe = null
        val outcome = when {
            error != null -> "twinFailed"
            isPlaying && renderedVideoFrames() > probe.framesAtStart -> "primary"
            else -> "twin"
        }
        emit("[Health] twin race: $outcome${error?.let { " ($it)" }.orEmpty()}")
        if (outcome == "twin") setUrl(twinUrl, twinFormatHint.ifEmpty { null }, C.TIME_UNSET)
        probe.onResult(mapOf("outcome" to outcome, "error" to error?.message))
    }

    private val tick = object : Runnable {
        override fun run() {
            if (released) return
            val now = SystemClock.elapsedRealtime()
            val ready = isReadyState()
            val intended = foreground && !userPaused && player.playWhenReady &&
                (ready || player.playbackState == Player.STATE_BUFFERING)
            val frames = player.videoDecoderCounters?.run { ensureUpdated(); renderedOutputBufferCount } ?: -1
            val video = hasSelectedVideo()
            if (PlaybackHealthMonitor.monitors(currentUrl)) {
                val sample = PlaybackHealthMonitor.Sample(now, player.currentPosition, intended, frames,
                    video && hasSurface, bytesSinceOpen)
                healthMonitor.tick(sample).forEach { handleHealth(it, now) }
                if (++ticksSinceBeat >= BEAT_TICKS) {
                    ticksSinceBeat = 0
                    onHealth?.invoke(mapOf("kind" to "beat", "playMs" to healthMonitor.takePlayMs()))
                }
            }
            when (noPicture.tick(NoPictureWatch.Sample(now, intended, ready, player.currentPosition, frames,
                video, hasSurface, player.totalBufferedDuration))) {
                NoPictureWatch.Action.RESET_DECODER -> {
                    emit("[$contextLabel] no picture — resetting the video decoder")
                    onNoPicture?.invoke()
                    disableTrackType(C.TRACK_TYPE_VIDEO)
                    player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                        .setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, false).build()
                }
                NoPictureWatch.Action.REBUILD -> {
                    emit("[$contextLabel] still no picture — rebuilding the player")
                    onNoPicture?.invoke()
                    val at = if (player.duration == C.TIME_UNSET) C.TIME_UNSET else player.currentPosition
                    rebuild("no picture")
                    open(currentUrl, formatHint, at)
                    player.playWhenReady = !userPaused
                }
                NoPictureWatch.Action.NONE -> {}
            }
            if (ready) healNoVideo(video)
            mainHandler.postDelayed(this, TICK_MS)
        }
    }

    private fun healNoVideo(video: Boolean) {
        val step = LiveSurfaceDecision.noVideoStep(firstFrameRendered, video, hasSurface, noVideoTicks, healAttempts)
        noVideoTicks = step.ticks
        when (step.action) {
            LiveSurfaceDecision.NoVideoAction.CYCLE -> surface?.let {
                healAttempts++
                emit("[media3-live] no video since open — cycling the surface")
                player.clearVideoSurface()
                player.setVideoSurface(it)
            }
            LiveSurfaceDecision.NoVideoAction.REATTACH -> {
                healAttempts++
                surfaceSource?.invoke()?.let {
                    emit("[media3-live] no video and no surface — re-attaching from the view")
                    attachSurface(it)
                }
            }
            LiveSurfaceDecision.NoVideoAction.NONE -> {}
        }
    }

    private fun handleHealth(action: PlaybackHealthMonitor.Action, now: Long) {
        when (action) {
            is PlaybackHealthMonitor.Action.Detected -> {
                freezeAtMs = now - action.stuckMs
                emit(PlaybackHealthMonitor.detectedLine(action, player.totalBufferedDuration, "media3", kind))
                onHealth?.invoke(mapOf("kind" to "detected", "reason" to action.reason, "stuckMs" to action.stuckMs))
            }
            is PlaybackHealthMonitor.Action.RunStep -> {
                val step = action.step
                emit("[Health] step ${step.number}: ${step.label}")
                onHealth?.invoke(mapOf("kind" to "step", "step" to step.number, "label" to step.label,
                    "freezeAgeMs" to now - freezeAtMs))
                // Reconnects need nothing from outside, so they run here; Dart runs twin and rebuild
                // and answers with healthResume.
                if (step == PlaybackHealthMonitor.Step.RECONNECT || step == PlaybackHealthMonitor.Step.RECONNECT_AGAIN) {
                    reconnect()
                    healthMonitor.resumeAt(step, now, now - freezeAtMs)
                }
            }
            is PlaybackHealthMonitor.Action.Recovered -> {
                emit(PlaybackHealthMonitor.recoveredLine(action))
                onHealth?.invoke(mapOf("kind" to "recovered", "step" to action.step.number, "afterMs" to action.afterMs))
            }
            PlaybackHealthMonitor.Action.GaveUp -> {
                emit("[Health] gave up: the ladder is exhausted")
                onHealth?.invoke(mapOf("kind" to "gaveUp"))
            }
        }
    }

    // ── player events ─────────────────────────────────────────────────

    private val listener = object : Player.Listener {
        override fun onPlaybackStateChanged(state: Int) {
            if (state == Player.STATE_READY) reachedReady = true
            onStateChanged(
                when (state) {
                    Player.STATE_BUFFERING -> "buffering"
                    Player.STATE_READY -> "ready"
                    Player.STATE_ENDED -> "ended"
                    else -> "idle"
                },
            )
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            keepAwake(isPlaying)
            this@Media3PlayerCore.onIsPlayingChanged(isPlaying)
        }

        override fun onPlayerError(error: PlaybackException) {
            lastErrorDetail = "${error.errorCodeName}: ${error.message}" +
                (error.cause?.let { " / $it" }.orEmpty()) + PlayerTimeoutCause.suffix(error)
            if (releasing) {
                releaseTimedOut = releaseTimedOut || PlayerTimeoutCause.operationOf(error) == "release"
                return
            }
            emit("[$contextLabel] error $lastErrorDetail")
            onError(error.errorCodeName, error.message ?: error.errorCodeName)
        }

        override fun onVideoSizeChanged(videoSize: VideoSize) {
            if (videoSize.width > 0 && videoSize.height > 0) {
                this@Media3PlayerCore.onVideoSizeChanged(videoSize.width, videoSize.height)
            }
        }

        override fun onRenderedFirstFrame() {
            firstFrameRendered = true
            onFirstFrame?.invoke()
        }

        override fun onCues(cueGroup: CueGroup) {
            subtitleView?.setCues(cueGroup.cues)
            onCueText?.invoke(cueGroup.cues.mapNotNull { it.text?.toString() }.joinToString("\n"))
        }
    }

    /** Loader threads: the first transfer since an open means the source answered ("connected"). */
    private val transfers = object : TransferListener {
        override fun onTransferInitializing(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {}

        override fun onTransferStart(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {
            if (!connectedSinceOpen) mainHandler.post {
                if (!connectedSinceOpen && !released) {
                    connectedSinceOpen = true
                    onConnected?.invoke()
                }
            }
        }

        override fun onBytesTransferred(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean, bytes: Int) {
            bytesSinceOpen += bytes
        }

        override fun onTransferEnd(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {}
    }

    private val analytics = object : AnalyticsListener {
        override fun onDroppedVideoFrames(eventTime: AnalyticsListener.EventTime, droppedFrames: Int, elapsedMs: Long) {
            // A live stream that falls this far behind is re-armed at the live edge.
            if (droppedFrames >= DROPPED_FRAMES_REARM && player.isCurrentMediaItemLive) {
                emit("[$contextLabel] $droppedFrames frames dropped in ${elapsedMs}ms — re-arming at the live edge")
                mainHandler.post(DroppedFrameRecovery(this@Media3PlayerCore))
            }
        }
    }

    // ── diagnostics and release ───────────────────────────────────────

    /** One log line, also handed to the telemetry hook (Dart's native log). */
    fun emit(line: String) {
        Log.i(TAG, line)
        telemetry?.invoke(line)
    }

    fun note(message: String) = emit("[$contextLabel] $message")

    /** Debug fault injection: with the wedge switch set, blocks the playback thread. */
    fun debugWedgeIfRequested(where: String) {
        val ms = DebugMultiView.property("getLong", WEDGE_PROP, 0L)
        if (ms <= 0 || released) return
        Log.w(TAG, "debug wedge at $where: blocking the playback thread ${ms}ms")
        Handler(player.playbackLooper).post(DebugWedgeRelease(ms))
    }

    private fun keepAwake(on: Boolean) {
        if (on == awake) return
        awake = on
        synchronized(Companion) {
            if (on && keepAwakeCount.acquire()) {
                wakeLock(appContext)?.acquire()
            } else if (!on && keepAwakeCount.release()) {
                wakeLock?.takeIf { it.isHeld }?.release()
            }
        }
    }

    /** Releases the player; a release that times out is watched by [StuckReleaseWatch]. */
    private fun releasePlayer() {
        val thread = player.playbackLooper.thread
        releaseTimedOut = false
        releasing = true
        player.release()
        releasing = false
        StuckReleaseWatch.afterRelease(thread, releaseTimedOut, log = ReleaseLineHandler(this))
    }

    fun release(reason: String = "dispose") {
        if (released) return
        emit("[$contextLabel] release ($reason)")
        mainHandler.removeCallbacks(tick)
        keepAwake(false)
        UhdTileBudget.slots(appContext).release(this)
        subtitleView = null
        releasePlayer()
        released = true
    }

    // Last, so the listeners and the tick above exist before the player is built.
    init {
        Log.i(TAG, "[$contextLabel] core init profile=$profile url=${LiveSurfaceDecision.telemetryLabel(initialUrl)}")
        if (subtitles.isNotEmpty()) emit(sidecarAttachLine(subtitles))
        player = buildPlayer()
        healthMonitor.onOpen(SystemClock.elapsedRealtime())
        open(initialUrl, formatHint, C.TIME_UNSET)
        player.playWhenReady = true
        mainHandler.postDelayed(tick, TICK_MS)
    }

    companion object {
        private const val TAG = "TivraMedia3Core"
        private const val TICK_MS = 1000L
        /** A health beat (play time since the last) every minute of ticks. */
        private const val BEAT_TICKS = 60
        private const val DROPPED_FRAMES_REARM = 50
        /** adb shell setprop debug.tivra.wedge_release_ms 5000: wedge the playback thread that long. */
        private const val WEDGE_PROP = "debug.tivra.wedge_release_ms"

        /** Every core's log lines; the plugin relays them to Dart. */
        @Volatile
        var telemetry: ((String) -> Unit)? = null

        /** Compressed audio may pass through to the output (the default); off decodes to PCM. */
        @Volatile
        var audioPassthrough: Boolean = true

        private val keepAwakeCount = KeepAwakeRefCount()
        private var wakeLock: PowerManager.WakeLock? = null

        private fun wakeLock(context: Context): PowerManager.WakeLock? =
            wakeLock ?: (context.getSystemService(Context.POWER_SERVICE) as? PowerManager)
                ?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "tivra:playback")
                ?.also { it.setReferenceCounted(false); wakeLock = it }
    }
}
