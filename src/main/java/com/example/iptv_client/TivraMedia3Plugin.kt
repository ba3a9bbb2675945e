/*
 * Bridges Dart calls on one method channel to native Media3 players and the shared video underlay,
 * and sends native callbacks back to Dart. Three create paths register a player in the players
 * map. The key is either a Flutter texture id or a counter-issued live key, and each player gets
 * its own event channel whose sink the player looks up lazily. Per-player methods find the player
 * through withPlayer, and dispose removes the player, its channel and its sink together. A
 * fullscreen launch holds its pending result until onActivityResult or activity detach completes
 * it, while static relays installed on engine attach post messages to Dart on the main looper.
 */
package com.example.iptv_client

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import androidx.media3.common.C
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import io.flutter.view.TextureRegistry

/**
 * Flutter plugin entry point for the Media3 playback path.
 *
 * Owns the method channel + event channels, creates/routes Media3 player instances, and
 * exposes per-instance methods (play/pause/seek/audio/text/volume/dispose).
 */
class TivraMedia3Plugin :
    FlutterPlugin,
    MethodChannel.MethodCallHandler,
    ActivityAware,
    PluginRegistry.ActivityResultListener {

    /**
     * These four are assigned only in onAttachedToEngine, so any create call or relay that ran
     * before attach would throw on first access.
     */
    private lateinit var channel: MethodChannel
    private lateinit var context: Context
    private lateinit var textureRegistry: TextureRegistry
    private lateinit var messenger: BinaryMessenger

    /**
     * Texture ids from handleCreate and counter keys from the live create paths share this one
     * map. That shared key space is why withPlayer and handleDispose accept either kind under the
     * single "textureId" argument.
     */
    private val players = mutableMapOf<Long, Media3Handle>()

    // Keys for live cores that have no Flutter texture.
    private var nextLiveKey: Long = 1_000_000L

    /** Tracks in-flight startActivityForResult so we can complete its MethodChannel result.
     *  Non-null only between launchFullscreen and the matching onActivityResult. */
    private var pendingFullscreenResult: MethodChannel.Result? = null

    // Per-player event channels and their active sinks.
    private val eventChannels = mutableMapOf<Long, EventChannel>()
    /**
     * Holds a sink only while Dart is listening on that player's event channel. Players read it
     * through a supplier lambda, so events emitted before onListen or after onCancel find null.
     */
    private val eventSinks = mutableMapOf<Long, EventChannel.EventSink>()

    /**
     * Captures the engine-scoped context, texture registry and messenger before anything else,
     * because the create handlers and the relay lambdas below depend on them.
     */
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        textureRegistry = binding.textureRegistry
        messenger = binding.binaryMessenger
        channel = MethodChannel(messenger, CHANNEL_NAME)
        // From here on, every call arriving on CHANNEL_NAME is routed to onMethodCall on this
        // instance.
        channel.setMethodCallHandler(this)

        // Platform view for live tiles that have no Flutter texture.
        binding.platformViewRegistry.registerViewFactory(
            "tivra/media3_live_surface",
            TivraMedia3LiveViewFactory { playerKey ->
                players[playerKey] as? TivraMedia3LiveCore
            },
        )

        // Logged once per engine attach, after the channel handler and platform view factory are
        // in place.
        Log.i(TAG, "attached, channel=$CHANNEL_NAME")

        // Native log lines → Dart, posted to the main looper.
        val mainHandler = Handler(Looper.getMainLooper())
        // The telemetry hook is a static on Media3PlayerCore, so it serves every player at once.
        // Posting through mainHandler keeps invokeMethod on the platform thread whatever thread
        // produced the line.
        Media3PlayerCore.telemetry = { line ->
            mainHandler.post {
                // Each line becomes a separate nativeLog invocation, with no reply callback, so
                // Dart's answer is ignored.
                channel.invokeMethod("nativeLog", line)
            }
        }

        // PiP overlap verdict → Dart.
        TivraVideoUnderlay.onPipVerdict = { supported ->
            mainHandler.post {
                // The boolean is wrapped in a map, for example a true verdict arrives in Dart as
                // {"supported": true}.
                channel.invokeMethod("pipOverlap", mapOf("supported" to supported))
            }
        }

        // Audio-offset changes → Dart, on the main looper.
        audioOffsetRelay = { ms ->
            mainHandler.post {
                // An offset of 40 ms arrives in Dart as {"ms": 40}. Callers reach this lambda
                // through notifyAudioOffsetChanged.
                channel.invokeMethod("audioOffsetChanged", mapOf("ms" to ms))
            }
        }

        // VOD progress checkpoints → Dart, on the main looper.
        checkpointRelay = { url, positionMs, durationMs ->
            mainHandler.post {
                // Callers reach this lambda through notifyVodCheckpoint. All three values are
                // passed through unchanged as map entries.
                channel.invokeMethod(
                    "vodCheckpoint",
                    mapOf("url" to url, "positionMs" to positionMs, "durationMs" to durationMs),
                )
            }
        }
    }

    /**
     * Runs the teardown in reverse of attach: first the static hooks, then the method handler,
     * then every player and its event channel.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Stop relaying to Dart before tearing down the channel.
        checkpointRelay = null
        audioOffsetRelay = null
        Media3PlayerCore.telemetry = null
        TivraVideoUnderlay.onPipVerdict = null
        channel.setMethodCallHandler(null)
        // The count is read before the maps are cleared, so the final log line can report how many
        // players were torn down.
        val count = players.size
        // Each handle is disposed before the maps are cleared. Unhooking stream handlers
        // afterwards means Dart listeners receive no further onListen or onCancel callbacks.
        for (handle in players.values) handle.dispose()
        for (ch in eventChannels.values) ch.setStreamHandler(null)
        players.clear()
        eventChannels.clear()
        eventSinks.clear()
        Log.i(TAG, "detached, cleaned up $count players")
    }

    /**
     * Every branch must answer result exactly once, whether by success, error or notImplemented.
     * The per-player branches delegate that duty to withPlayer or to the handler they call.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "create" -> handleCreate(call, result)

            "createForView" -> handleCreateForView(call, result)

            "createForSlot" -> handleCreateForSlot(call, result)

            "underlayRect" -> {
                // Host region rect reported by Dart.
                val left = call.argument<Number>("l")?.toInt() ?: 0
                // Numbers go through Number.toInt so Dart ints and doubles are both accepted.
                // Missing fields default to 0, for example {"l": 10} alone sets the rect (10, 0,
                // 0, 0).
                val top = call.argument<Number>("t")?.toInt() ?: 0
                val width = call.argument<Number>("w")?.toInt() ?: 0
                val height = call.argument<Number>("h")?.toInt() ?: 0
                TivraVideoUnderlay.setRect(left, top, width, height)
                result.success(null)
            }

            "underlayVisible" -> {
                // Only a Boolean true counts as visible. A missing argument, false, or a value of
                // any other type all hide the underlay.
                TivraVideoUnderlay.setVisible(call.argument<Any>("visible") == true)
                result.success(null)
            }

            "tilesVisible" -> {
                // Uses the same "== true" test as underlayVisible, so an absent flag hides the
                // tiles.
                TivraVideoUnderlay.setTilesVisible(call.argument<Any>("visible") == true)
                result.success(null)
            }

            "showToast" -> {
                // Missing or empty text shows nothing, but the call still succeeds.
                val text = call.argument<String>("text") ?: ""
                if (text.isNotEmpty()) {
                    // The previous toast is cancelled first, so rapid calls replace each other
                    // instead of queueing up.
                    lastShownToast?.cancel()
                    val toast = Toast.makeText(context, text, Toast.LENGTH_SHORT)
                    toast.show()
                    lastShownToast = toast
                }
                result.success(null)
            }

            "underlayPark" -> {
                TivraVideoUnderlay.park()
                result.success(null)
            }

            "slotRect" -> {
                // A missing slot defaults to 0 here, whereas handleCreateForSlot rejects a missing
                // slot.
                val slot = call.argument<Number>("slot")?.toInt() ?: 0
                val left = call.argument<Number>("l")?.toInt() ?: 0
                val top = call.argument<Number>("t")?.toInt() ?: 0
                val width = call.argument<Number>("w")?.toInt() ?: 0
                val height = call.argument<Number>("h")?.toInt() ?: 0
                val z = call.argument<Number>("z")?.toInt() ?: 0
                TivraVideoUnderlay.setSlotRect(slot, left, top, width, height, z)
                result.success(null)
            }

            "underlayAspect" -> {
                // Scaling mode for the underlay.
                val mode = call.argument<Number>("mode")?.toInt() ?: 0
                // A missing mode is passed to the underlay as 0.
                TivraVideoUnderlay.setAspectMode(mode)
                result.success(null)
            }

            "uhdTileLimit" -> {
                // Device UHD tile cap, -1 when unlimited.
                val slots = UhdTileBudget.slots(context)
                // UhdTileBudget reports "no cap" as Int.MAX_VALUE, which is mapped to -1 for Dart.
                // A limit of 2 is returned as 2.
                result.success(if (slots.limit == Int.MAX_VALUE) -1 else slots.limit)
            }

            "launchFullscreen" -> handleLaunchFullscreen(call, result)

            "closeFullscreen" -> result.success(VideoPlayerActivity.closeCurrent())

            "setAudioPassthrough" -> {
                // Defaults to on when the argument is missing.
                val enabled = call.argument<Boolean>("enabled") ?: true
                // This sets a static on Media3PlayerCore rather than a per-player value, so it is
                // not tied to any textureId.
                Media3PlayerCore.audioPassthrough = enabled
                result.success(null)
            }

            "play", "pause", "stop", "disableTextTracks", "disableAudioTracks", "textTracks",
            "duration", "position", "streamInfo", "volume", "isPlaying", "seekToLive",
            "healthResume" -> {
                // withPlayer has already replied with an error if textureId is missing or unknown.
                // Each of the thirteen names listed above has its own inner branch, so every call
                // that reaches a player gets exactly one reply.
                withPlayer(call, result) { handle ->
                    when (call.method) {
                        "play" -> { handle.play(); result.success(null) }
                        "pause" -> { handle.pause(); result.success(null) }
                        "stop" -> { handle.stop(); result.success(null) }
                        "volume" -> result.success(handle.volume())
                        "streamInfo" -> result.success(handle.streamInfo())
                        "healthResume" -> {
                            // Both values default to 0 when Dart omits them.
                            val step = call.argument<Number>("step")?.toInt() ?: 0
                            val freezeAgeMs = call.argument<Number>("freezeAgeMs")?.toLong() ?: 0L
                            handle.healthResume(step, freezeAgeMs)
                            result.success(null)
                        }
                        "seekToLive" -> { handle.seekToLive(); result.success(null) }
                        "disableAudioTracks" -> { handle.disableAudioTracks(); result.success(null) }
                        "position" -> result.success(handle.positionMs())
                        "duration" -> result.success(handle.durationMs())
                        "isPlaying" -> result.success(handle.isPlaying())
                        "textTracks" -> result.success(handle.textTracks().map {
                            // Each track becomes a plain map with five keys, because the standard
                            // codec cannot carry the track objects themselves.
                            mapOf("groupIndex" to it.groupIndex, "trackIndex" to it.trackIndex,
                                "label" to it.label, "language" to it.language, "isSelected" to it.isSelected)
                        })
                        "disableTextTracks" -> { handle.disableTextTracks(); result.success(null) }
                    }
                }
            }

            "setTextTrack" -> {
                // Both indices are checked before the player lookup, so a missing index reports
                // BAD_ARG even when textureId is also absent.
                val g = call.argument<Number>("groupIndex")?.toInt()
                val t = call.argument<Number>("trackIndex")?.toInt()
                // The selected indices are passed to the handle as is, with no range check here.
                if (g != null && t != null) withPlayer(call, result) { handle -> handle.setTextTrack(g, t); result.success(null) }
                else result.error("BAD_ARG", "groupIndex + trackIndex required", null)
            }

            "setVolume" -> {
                // Numeric volume is narrowed to Float. A missing value is rejected before the
                // player lookup.
                val v = call.argument<Number>("volume")?.toFloat()
                if (v != null) withPlayer(call, result) { handle -> handle.setVolume(v); result.success(null) }
                else result.error("BAD_ARG", "volume required", null)
            }

            "seekTo" -> {
                // A missing position is rejected before any player lookup. Any present number is
                // converted to Long milliseconds.
                val pos = call.argument<Number>("positionMs")?.toLong()
                if (pos != null) withPlayer(call, result) { handle -> handle.seekTo(pos); result.success(null) }
                else result.error("BAD_ARG", "positionMs required", null)
            }

            "setUrl" -> {
                // Optional start position; C.TIME_UNSET when absent.
                val url = call.argument<String>("url")
                // An empty string is rejected the same way as a missing url.
                if (url.isNullOrEmpty()) {
                    result.error("BAD_ARG", "url is required", null)
                } else {
                    // Media3's C.TIME_UNSET marks "no start position" when Dart omits startAtMs.
                    val startAtMs = call.argument<Number>("startAtMs")?.toLong()
                        ?: C.TIME_UNSET
                    // format may be null and is passed through unchanged.
                    withPlayer(call, result) { handle ->
                        handle.setUrl(url, call.argument<String>("format"), startAtMs)
                        result.success(null)
                    }
                }
            }

            "raceTwin" -> {
                // Resolves with whatever the twin race reports.
                val url = call.argument<String>("url")
                // Uses the same url validation as setUrl, done before any player lookup.
                if (url.isNullOrEmpty()) {
                    result.error("BAD_ARG", "url is required", null)
                } else {
                    // The reply is deferred until raceTwin invokes its callback, and the value m
                    // is handed to Dart unchanged.
                    withPlayer(call, result) { handle ->
                        handle.raceTwin(url, call.argument<String>("format")) { m ->
                            result.success(m)
                        }
                    }
                }
            }

            "setAudioOffset" -> {
                // Session-wide audio delay.
                AudioOffset.set(call.argument<Number>("ms")?.toInt() ?: 0)
                // The log reads the offset back from AudioOffset rather than echoing the raw
                // argument, so it shows the value AudioOffset stores.
                Log.i(TAG, "audio offset ${AudioOffset.label(AudioOffset.offsetMs)}")
                result.success(null)
            }

            "drainVodProgressJournal" -> {
                // Each call builds a new VodProgressJournal on the application context. Any
                // exception collapses to an empty list, so Dart always receives a list.
                val list = try {
                    VodProgressJournal(context).drain()
                        .map { it.toMap() }
                } catch (e: Exception) {
                    Log.w(TAG, "drainVodProgressJournal failed: $e")
                    emptyList()
                }
                result.success(list)
            }

            "clearVodProgressJournal" -> {
                // A missing or empty key makes this a no-op.
                val key = call.argument<String>("key")
                if (!key.isNullOrEmpty()) {
                    try {
                        // Exceptions from clear are swallowed, so the call reports success whether
                        // or not anything was removed.
                        VodProgressJournal(context).clear(key)
                    } catch (_: Exception) {
                    }
                }
                // Every path through clearVodProgressJournal ends in this single success reply.
                result.success(null)
            }

            "dispose" -> handleDispose(call, result)

            else -> result.notImplemented()
        }
    }

    /**
     * Creates a player that renders into a Flutter texture, whose id serves as both the map key
     * and the event-channel suffix.
     */
    private fun handleCreate(call: MethodCall, result: MethodChannel.Result) {
        val url = call.argument<String>("url")
        if (url.isNullOrEmpty()) {
            result.error("BAD_ARG", "url is required", null)
            return
        }
        val format = call.argument<String>("format")
        val profile = call.argument<String>("profile")

        // The texture is allocated first because its id is needed for every name and key below.
        val entry = textureRegistry.createSurfaceTexture()
        val textureId = entry.id()

        // A texture id of 7 gives the channel name "tivra/media3_player/events/7".
        val eventChannelName = "$EVENT_CHANNEL_PREFIX/$textureId"
        val eventChannel = EventChannel(messenger, eventChannelName)
        eventChannels[textureId] = eventChannel

        // The sink is stored when Dart starts listening and removed when it cancels. The player
        // itself never holds the sink directly.
        eventChannel.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                events?.let { eventSinks[textureId] = it }
            }
            override fun onCancel(arguments: Any?) {
                eventSinks.remove(textureId)
            }
        })

        // The player receives a supplier lambda rather than a sink, so each event goes to
        // whichever sink is current when it is emitted.
        val player = TivraMedia3PlayerInstance(
            context, entry, url, format, profile, { eventSinks[textureId] },
        )
        players[textureId] = player

        Log.i(TAG, "create OK textureId=$textureId url=$url format=$format")
        // Dart reads this textureId both to show the texture and as the key for later per-player
        // calls.
        result.success(mapOf("textureId" to textureId))
    }

    /**
     * Live tile creation that does NOT allocate a Flutter texture. Instead it builds a bare
     * [TivraMedia3LiveCore]; the platform view from [TivraMedia3LiveViewFactory] binds a
     * Surface to it.
     *
     * Returns `{ playerKey }`; the other methods take that key as `textureId`, since
     * dispatch goes through [players].
     */
    private fun handleCreateForView(call: MethodCall, result: MethodChannel.Result) {
        // The same url rule applies here as in handleCreate.
        val url = call.argument<String>("url")
        if (url.isNullOrEmpty()) {
            result.error("BAD_ARG", "url is required", null)
            return
        }
        val format = call.argument<String>("format")

        // Post-increment hands out 1000000 first, then 1000001, and so on. This counter is shared
        // with handleCreateForSlot.
        val playerKey = nextLiveKey++
        val eventChannelName = "$EVENT_CHANNEL_PREFIX/$playerKey"
        val eventChannel = EventChannel(messenger, eventChannelName)
        eventChannels[playerKey] = eventChannel
        eventChannel.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                events?.let { eventSinks[playerKey] = it }
            }
            override fun onCancel(arguments: Any?) {
                eventSinks.remove(playerKey)
            }
        })

        // No profile is passed on this path, unlike handleCreate and handleCreateForSlot.
        val core = TivraMedia3LiveCore(context, url, format, { eventSinks[playerKey] })
        // The core is stored before replying. When Dart then builds the platform view with this
        // key, the factory lambda from onAttachedToEngine can already find it in players.
        players[playerKey] = core

        // Bind the core to the shared underlay.
        TivraVideoUnderlay.bindCore(core)

        Log.i(TAG, "createForView OK key=$playerKey url=$url format=$format")
        result.success(mapOf("playerKey" to playerKey))
    }

    /**
     * Creates a live core bound to an underlay grid slot (no platform view, no texture).
     */
    private fun handleCreateForSlot(call: MethodCall, result: MethodChannel.Result) {
        // The same url rule applies here as in the other create paths.
        val url = call.argument<String>("url")
        if (url.isNullOrEmpty()) {
            result.error("BAD_ARG", "url is required", null)
            return
        }
        // slot is mandatory on this path because the core is bound to that grid position straight
        // away.
        val slot = call.argument<Number>("slot")?.toInt()
        if (slot == null) {
            result.error("BAD_ARG", "slot is required", null)
            return
        }
        val format = call.argument<String>("format")
        val profile = call.argument<String>("profile")

        // Draws from the same counter as handleCreateForView, so slot and view keys never repeat
        // each other.
        val playerKey = nextLiveKey++
        val eventChannelName = "$EVENT_CHANNEL_PREFIX/$playerKey"
        val eventChannel = EventChannel(messenger, eventChannelName)
        eventChannels[playerKey] = eventChannel
        eventChannel.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                // A sink that attaches late would otherwise miss a limited-size verdict the core
                // already holds.
                events?.let {
                    eventSinks[playerKey] = it
                    // Replay the latched limited-size verdict to a listener that attaches late.
                    (players[playerKey] as? TivraMedia3LiveCore)?.limitedSize?.let { (w, h) ->
                        it.success(mapOf("event" to "videoLimited", "width" to w, "height" to h))
                    }
                }
            }
            // Removing the sink leaves the core running, and its events then find no sink.
            override fun onCancel(arguments: Any?) {
                eventSinks.remove(playerKey)
            }
        })

        // This path passes profile in addition to the arguments handleCreateForView uses.
        val core = TivraMedia3LiveCore(
            context, url, format, { eventSinks[playerKey] }, profile,
        )
        // The core is registered before bindSlot, so it is already reachable by key once the slot
        // holds it.
        players[playerKey] = core
        TivraVideoUnderlay.bindSlot(slot, core)

        Log.i(
            TAG,
            "createForSlot OK key=$playerKey slot=$slot url=$url format=$format profile=$profile",
        )
        // The reply uses the "playerKey" field, the same as handleCreateForView.
        result.success(mapOf("playerKey" to playerKey))
    }

    /**
     * Opens [VideoPlayerActivity] via startActivityForResult so the final position can be
     * read when the user exits.
     *
     * The Flutter MethodChannel `result` is stashed in [pendingFullscreenResult] and
     * completed in [onActivityResult].
     */
    private fun handleLaunchFullscreen(call: MethodCall, result: MethodChannel.Result) {
        // Without an attached Activity there is nothing to start the player from, so the call
        // fails at once.
        val activity = activityBinding?.activity ?: run {
            result.error("NO_ACTIVITY", "plugin not attached to an Activity", null)
            return
        }
        val url = call.argument<String>("url")
        if (url.isNullOrEmpty()) {
            result.error("BAD_ARG", "url is required", null)
            return
        }
        // Only one launch may be pending at a time. A second call is rejected without touching the
        // first pending result.
        if (pendingFullscreenResult != null) {
            result.error("ALREADY_LAUNCHED", "a fullscreen player launch is still in flight", null)
            return
        }
        val format = call.argument<String>("format")
        // A missing resume position defaults to 0, and a missing showClock or hasNext defaults to
        // false.
        val resumeMs = call.argument<Number>("resumePositionMs")?.toLong() ?: 0L
        val title = call.argument<String>("title")
        val subtitlesJson = call.argument<String>("subtitles")
        val showClock = call.argument<Boolean>("showClock") ?: false
        val subSize = call.argument<String>("subSize")
        val subBg = call.argument<String>("subBg")
        val subPos = call.argument<String>("subPos")
        val subLangCodes = call.argument<String>("subLangCodes")
        val skipSegmentsJson = call.argument<String>("skipSegments")
        val skipMode = call.argument<String>("skipMode")
        val hasNext = call.argument<Boolean>("hasNext") ?: false
        val nextTitle = call.argument<String>("nextTitle")
        // headersJson is the only optional string added conditionally. The other nullable strings
        // are put as extras even when they are null.
        val headersJson = call.argument<String>("headers")
        // VOD progress journal identity.
        val progressKey = call.argument<String>("progressKey")
        val progressType = call.argument<String>("progressType")
        val progressProviderId = call.argument<String>("progressProviderId")
        val progressParentKey = call.argument<String>("progressParentKey")
        val progressProfileId = call.argument<String>("progressProfileId")

        // Each argument maps to one extra under a fixed key, and VideoPlayerActivity must read the
        // same keys.
        val intent = Intent(activity, VideoPlayerActivity::class.java).apply {
            putExtra("tivra.video.url", url)
            putExtra("tivra.video.format", format)
            putExtra("tivra.video.resume_ms", resumeMs)
            putExtra("tivra.video.title", title)
            putExtra("tivra.video.subtitles_json", subtitlesJson)
            putExtra("tivra.video.show_clock", showClock)
            putExtra("tivra.video.sub_size", subSize)
            putExtra("tivra.video.sub_bg", subBg)
            putExtra("tivra.video.sub_pos", subPos)
            putExtra("tivra.video.sub_lang_codes", subLangCodes)
            putExtra("tivra.video.skip_segments_json", skipSegmentsJson)
            putExtra("tivra.video.skip_mode", skipMode)
            putExtra("tivra.video.has_next", hasNext)
            putExtra("tivra.video.next_title", nextTitle)
            headersJson?.let { putExtra("tivra.video.headers_json", it) }
            putExtra("tivra.video.progress_key", progressKey)
            putExtra("tivra.video.progress_type", progressType)
            putExtra("tivra.video.progress_provider_id", progressProviderId)
            putExtra("tivra.video.progress_parent_key", progressParentKey)
            putExtra("tivra.video.progress_profile_id", progressProfileId)
        }

        // Stash the pending result before launching; onActivityResult completes it.
        pendingFullscreenResult = result
        Log.i(TAG, "launchFullscreen url=$url format=$format resumeMs=$resumeMs")
        // The reply to Dart is sent later, from onActivityResult or onDetachedFromActivity, not
        // from this method.
        activity.startActivityForResult(intent, REQUEST_FULLSCREEN_PLAYER)
    }

    /**
     * An unknown id still replies success: the removal yields null, the dispose calls are skipped,
     * and the channel and sink removals are no-ops.
     */
    private fun handleDispose(call: MethodCall, result: MethodChannel.Result) {
        val textureId = call.argument<Number>("textureId")?.toLong()
        if (textureId == null) {
            result.error("BAD_ARG", "textureId required", null)
            return
        }
        // Removing the player first means any per-player call after this point gets NOT_FOUND.
        val player = players.remove(textureId)
        // Debug fault-injection hook.
        player?.debugWedgeIfRequested("dispose")
        // Only live cores have an underlay binding to undo. Textured players skip both unbind
        // calls.
        val core = player as? TivraMedia3LiveCore
        // Debug switch: the legacy tile teardown unbinds the view before releasing the
        // player; the default order disposes first, then unbinds.
        if (core != null && TivraVideoUnderlay.isTileCore(core) && DebugMultiView.legacyTileTeardown()) {
            Log.i(TAG, "tile teardown: legacy order (adb) — unbind view, then release")
            TivraVideoUnderlay.unbindCore(core)
            core.dispose()
        } else {
            player?.dispose()
            // Live cores are also unbound from the underlay.
            if (core != null) TivraVideoUnderlay.unbindCore(core)
        }
        // Clearing the stream handler before dropping the sink ensures no callbacks reach this
        // player's channel again.
        eventChannels.remove(textureId)?.setStreamHandler(null)
        eventSinks.remove(textureId)
        Log.i(TAG, "disposed textureId=$textureId")
        result.success(null)
    }

    /**
     * Because this is inline, the early returns leave only withPlayer, while the block's own
     * result calls run in the caller's context.
     */
    private inline fun withPlayer(
        call: MethodCall,
        result: MethodChannel.Result,
        block: (Media3Handle) -> Unit,
    ) {
        // Dart uses "textureId" as the key name for both texture ids and live player keys.
        val textureId = call.argument<Number>("textureId")?.toLong()
        if (textureId == null) {
            result.error("BAD_ARG", "textureId required", null)
            return
        }
        val player = players[textureId]
        if (player == null) {
            // The error reply is sent here, so callers must not answer result again when the block
            // does not run.
            result.error("NOT_FOUND", "no player for textureId=$textureId", null)
            return
        }
        block(player)
    }

    // ─── ActivityAware — required so we can call startActivityForResult ──────────────
    private var activityBinding: ActivityPluginBinding? = null

    /**
     * The result listener is registered on every attach, so onActivityResult receives results for
     * this Activity.
     */
    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activityBinding = binding
        binding.addActivityResultListener(this)
        Log.d(TAG, "onAttachedToActivity")
    }
    /**
     * A pending fullscreen result is left untouched across configuration changes and stays pending
     * for the reattached Activity.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        activityBinding?.removeActivityResultListener(this)
        activityBinding = null
    }
    /**
     * Re-registers on the new binding, matching the removal done in
     * onDetachedFromActivityForConfigChanges.
     */
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activityBinding = binding
        binding.addActivityResultListener(this)
    }
    /**
     * Unlike the configuration-change path, this one is final, so any pending launch must be
     * answered here.
     */
    override fun onDetachedFromActivity() {
        activityBinding?.removeActivityResultListener(this)
        activityBinding = null
        // Fail any stashed result so Dart doesn't hang on a launch that will never resolve.
        pendingFullscreenResult?.error(
            "ACTIVITY_DETACHED", "host activity was destroyed before player exited", null,
        )
        // Clearing the field lets a later launchFullscreen pass the ALREADY_LAUNCHED check again.
        pendingFullscreenResult = null
        Log.d(TAG, "onDetachedFromActivity")
    }

    /**
     * Receives the result of `startActivityForResult` from [handleLaunchFullscreen]. Returns
     * true whenever [requestCode] matches our constant, even when nothing is pending.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Other request codes return false, so any other registered listeners can still handle
        // them.
        if (requestCode != REQUEST_FULLSCREEN_PLAYER) return false
        // Reading the field and clearing it right away means at most one caller can complete this
        // result.
        val pending = pendingFullscreenResult
        pendingFullscreenResult = null   // clear BEFORE invoking so reentrancy is safe
        if (pending == null) {
            Log.w(TAG, "onActivityResult fired with no pending result — ignoring")
            return true
        }
        // Every field falls back to a default when the intent or an extra is absent. For example,
        // a cancel with no data yields finalPositionMs 0 and completed false.
        val finalMs = data?.getLongExtra("tivra.video.final_ms", 0L) ?: 0L
        val durMs = data?.getLongExtra("tivra.video.duration_ms", 0L) ?: 0L
        val completed = data?.getBooleanExtra("tivra.video.completed", false) ?: false
        val playNext = data?.getBooleanExtra("tivra.video.play_next", false) ?: false
        val errorCode = data?.getStringExtra("tivra.video.error_code")
        val errorMessage = data?.getStringExtra("tivra.video.error_message")
        val everReady = data?.getBooleanExtra("tivra.video.ever_ready", false) ?: false
        // health stays null when absent. A present IntArray is converted to a List so the standard
        // codec can encode it.
        val health = data?.getIntArrayExtra("tivra.video.health")?.toList()
        Log.i(
            TAG,
            "onActivityResult resultCode=$resultCode finalMs=$finalMs durationMs=$durMs " +
                "completed=$completed playNext=$playNext",
        )
        // Dart receives one map with eight fixed keys, and the error fields are null when the
        // Activity set none.
        pending.success(
            mapOf(
                "finalPositionMs" to finalMs,
                "durationMs" to durMs,
                "completed" to completed,
                // The Activity finished with a play-next request.
                "playNext" to playNext,
                // Error details reported by the Activity, if any.
                "errorCode" to errorCode,
                "errorMessage" to errorMessage,
                // Whether the player ever became ready.
                "everReady" to everReady,
                "health" to health,
            ),
        )
        return true
    }

    companion object {
        private const val TAG = "TivraMedia3"

        /**
         * The Dart side must use this exact channel name. Event channels append "/<key>" to
         * EVENT_CHANNEL_PREFIX.
         */
        private const val CHANNEL_NAME = "tivra/media3_player"
        private const val EVENT_CHANNEL_PREFIX = "tivra/media3_player/events"

        /** Unique request code for the fullscreen player startActivityForResult. */
        private const val REQUEST_FULLSCREEN_PLAYER: Int = 4710

        /**
         * Static relay for callers without a plugin reference.
         * Set in onAttachedToEngine, nulled in onDetachedFromEngine.
         */
        @Volatile
        private var audioOffsetRelay: ((Int) -> Unit)? = null

        /** Same relay pattern for VOD progress-journal checkpoints. */
        @Volatile
        private var checkpointRelay: ((url: String, positionMs: Long, durationMs: Long) -> Unit)? = null

        /** Last toast shown, cancelled before the next one is shown. */
        private var lastShownToast: Toast? = null

        /** Relays an audio-offset change to Dart; callable from any thread. */
        @JvmStatic
        fun notifyAudioOffsetChanged(ms: Int) {
            // Does nothing while no engine is attached, because the relay is null then.
            audioOffsetRelay?.invoke(ms)
        }

        /** Relays a VOD progress checkpoint to Dart; callable from any thread. */
        @JvmStatic
        fun notifyVodCheckpoint(url: String, positionMs: Long, durationMs: Long) {
            // Like notifyAudioOffsetChanged, this is a no-op while the relay is null, and the
            // lambda handles the hop to the main looper.
            checkpointRelay?.invoke(url, positionMs, durationMs)
        }
    }
}
