/*
 * Drives TivraMedia3Plugin over its method channel the way Dart would, against a ProviderServer
 * that serves live HLS and TS streams. A fake Dart side on the engine collects each event-channel
 * message and each method the plugin calls on Dart. `call` sends a method and runs the main looper
 * in step with real time until the reply lands. Each test creates a player, waits on events or
 * polled state, then checks replies, event maps and the requests the provider saw.
 */
package com.example.iptv_client

import android.app.Activity
import android.os.Looper
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.Host
import stubs.ProviderServer
import stubs.Surfaces
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/** The player channel as MainActivity registers it: the plugin on an engine, Dart played here. */
@RunWith(RobolectricTestRunner::class)
class TivraMedia3PluginTest {
    /**
     * Each player's events come on "$channel/events/<key>", which `eventsOn` filters on.
     */
    private val channel = "tivra/media3_player"
    private lateinit var provider: ProviderServer
    private lateinit var engine: FlutterEngine
    /**
     * A copy-on-write list lets `eventsOn` filter over a snapshot while engine callbacks keep
     * appending to it.
     */
    private val events = CopyOnWriteArrayList<Pair<String, Map<*, *>>>()
    /**
     * Holds the methods the plugin invokes on Dart, such as nativeLog and audioOffsetChanged,
     * paired with their arguments.
     */
    private val toDart = CopyOnWriteArrayList<Pair<String, Any?>>()

    @Before
    fun setUp() {
        Host.install()
        provider = ProviderServer().start()
        engine = FlutterEngine(RuntimeEnvironment.getApplication())
        // Replacing the Dart side routes everything the plugin sends towards Dart into the two
        // lists. Answering success(null) lets the plugin's own calls complete.
        engine.dartExecutor.dart = object : BinaryMessenger.DartSide {
            override fun onInvoke(channel: String, method: String, arguments: Any?, result: MethodChannel.Result?) {
                toDart.add(method to arguments)
                result?.success(null)
            }
            // Every event is taken to be a map; a non-map event would throw here.
            override fun onEvent(channel: String, event: Any?) { events.add(channel to event as Map<*, *>) }
            override fun onEventError(channel: String, code: String, message: String?, details: Any?) {}
            override fun onEndOfStream(channel: String) {}
        }
        engine.plugins.add(TivraMedia3Plugin())
    }

    @After
    fun tearDown() {
        engine.destroy()
        provider.close()
        // The audio offset is process-wide, so settingsAndToast's clamped value is reset here and
        // does not reach the next test.
        AudioOffset.set(0)
    }

    /** Lets [ms] pass: the main looper's clock in step with real time, so players and ffmpeg keep pace. */
    private fun pass(ms: Long) {
        // Works in 10 ms slices. The sleep gives player and ffmpeg threads real time, and idleFor
        // moves the looper clock by the same 10 ms.
        val end = System.nanoTime() + ms * 1_000_000
        while (System.nanoTime() < end) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        }
    }

    private fun until(what: String, cond: () -> Boolean) {
        // Allows 30 s in nanoseconds. On timeout the message lists every event seen, to show what
        // did arrive.
        val end = System.nanoTime() + 30_000_000_000
        while (!cond()) {
            check(System.nanoTime() < end) { "timed out waiting for $what; events: $events" }
            pass(50)
        }
    }

    /** A call from Dart: the reply's value, or "error CODE" / "notImplemented". */
    private fun call(method: String, args: Map<String, Any?> = emptyMap()): Any? {
        // Unit marks "no reply yet", so a reply of null, as dispose gives, still ends the wait.
        var reply: Any? = Unit
        engine.dartExecutor.call(channel, method, args, object : MethodChannel.Result {
            override fun success(result: Any?) { reply = result }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = "error $errorCode" }
            override fun notImplemented() { reply = "notImplemented" }
        })
        until("reply to $method") { reply != Unit }
        return reply
    }

    private fun eventsOn(key: Long, name: String) =
        events.filter { it.first == "$channel/events/$key" && it.second["event"] == name }.map { it.second }

    private fun position(key: Long) = call("position", mapOf("textureId" to key)) as Long

    /** Live HLS positions count within a sliding window, so they are compared over short spans. */
    private fun advances(key: Long) = position(key).let { a -> pass(300); position(key) > a + 200 }

    /** What each player does once created: plays to ready, advances, pauses, resumes, switches, goes. */
    private fun playSwitchAndDispose(key: Long, nextUrl: String, nextFormat: String) {
        val id = mapOf("textureId" to key)
        until("ready") { eventsOn(key, "stateChanged").any { it["state"] == "ready" } }
        until("position to advance") { advances(key) }
        // The last size event reports the stub stream's 320x240.
        assertEquals(mapOf("event" to "videoSizeChanged", "width" to 320, "height" to 240), eventsOn(key, "videoSizeChanged").last())
        assertEquals("240p · H.264 · AAC 1.0", call("streamInfo", id))
        assertTrue((call("textTracks", id) as List<*>).all { (it as Map<*, *>).keys.containsAll(listOf("groupIndex", "label")) })

        call("pause", id)
        until("paused") { call("isPlaying", id) == false }
        // While paused, the position may drift by at most 100 ms over 700 ms.
        val held = position(key)
        pass(700)
        assertTrue(position(key) <= held + 100)
        call("play", id)
        until("playing") { call("isPlaying", id) == true }

        // Counting earlier stateChanged events first means only a ready state that arrives after
        // setUrl ends the wait below.
        val readies = eventsOn(key, "stateChanged").size
        call("setUrl", id + mapOf("url" to nextUrl, "format" to nextFormat))
        until("ready after setUrl") { eventsOn(key, "stateChanged").drop(readies).any { it["state"] == "ready" } }
        until("position to advance after setUrl") { advances(key) }
        // The provider must have been asked for the new URL's path, which shows the switch really
        // opened it.
        assertTrue(provider.requests.any { it.contains(nextUrl.substringAfter(provider.baseUrl)) })

        // Dispose replies null; after it the key is unknown and position gives NOT_FOUND.
        assertEquals(null, call("dispose", id))
        assertEquals("error NOT_FOUND", call("position", id))
    }

    @Test
    fun texturePlayerPlaysItsStreamAndEventsReachDart() {
        val created = call("create", mapOf("url" to provider.liveHlsUrl("101"), "format" to "hls")) as Map<*, *>
        val key = created["textureId"] as Long
        // Listening on the player's event channel must succeed before events for this key are sent
        // to Dart.
        assertTrue(engine.dartExecutor.listen("$channel/events/$key", null))
        // A volume of 1.5 reads back as 1.0f, so the value is clamped to 1.
        call("setVolume", mapOf("textureId" to key, "volume" to 1.5))
        assertEquals(1.0f, call("volume", mapOf("textureId" to key)))
        playSwitchAndDispose(key, provider.liveTsUrl("102"), "ts")
        // The pause inside playSwitchAndDispose must have sent an isPlayingChanged event with
        // false.
        assertTrue(eventsOn(key, "isPlayingChanged").any { it["isPlaying"] == false })
    }

    @Test
    fun liveViewPlayerShowsThroughThePlatformViewAndTheUnderlay() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        engine.plugins.attachToActivity(activity)
        TivraVideoUnderlay.install(activity)
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
        // Reads the tile layer and the underlay as the first and second children of the content
        // view after the underlay is installed.
        val (tiles, underlay) = content.getChildAt(0) to content.getChildAt(1)

        val key = (call("createForView", mapOf("url" to provider.liveTsUrl("201"), "format" to "ts")) as Map<*, *>)["playerKey"] as Long
        engine.dartExecutor.listen("$channel/events/$key", null)
        // The live-surface view factory ties the platform view to the player through playerKey.
        val view = engine.platformViewRegistry.factories.getValue("tivra/media3_live_surface")
            .create(activity, 1, mapOf("playerKey" to key, "aspectMode" to 0)).getView()!!
        content.addView(view)
        // The SurfaceView sits two view groups below the platform view; it is made to show its
        // surface through the stub.
        Surfaces.show(((view as ViewGroup).getChildAt(0) as ViewGroup).getChildAt(0) as SurfaceView)
        call("underlayRect", mapOf("l" to 0, "t" to 0, "w" to 640, "h" to 360))
        call("underlayAspect", mapOf("mode" to 4))
        assertEquals(View.VISIBLE, underlay.visibility)
        until("connected") { eventsOn(key, "connected").isNotEmpty() }

        // A Multi-View tile: its own surface in the tile layer, which takes the screen from the underlay.
        val tile = (call("createForSlot", mapOf("url" to provider.liveHlsUrl("202"), "slot" to 0, "profile" to "multiview")) as Map<*, *>)["playerKey"] as Long
        call("slotRect", mapOf("slot" to 0, "l" to 0, "t" to 0, "w" to 320, "h" to 180))
        call("tilesVisible", mapOf("visible" to true))
        // Showing the tiles hides the underlay entirely (GONE), not just makes it transparent.
        assertEquals(View.VISIBLE to View.GONE, tiles.visibility to underlay.visibility)
        // Under Robolectric the UHD tile limit reads -1.
        assertEquals(-1, call("uhdTileLimit"))
        call("dispose", mapOf("textureId" to tile))
        call("tilesVisible", mapOf("visible" to false))
        // Parking keeps the underlay in place but at alpha 0; making it visible again brings alpha
        // back to 1.
        call("underlayPark")
        assertEquals(0f, underlay.alpha)
        call("underlayVisible", mapOf("visible" to true))
        assertEquals(View.VISIBLE to 1f, underlay.visibility to underlay.alpha)

        // The view-backed player then goes through the same cycle as a texture player.
        playSwitchAndDispose(key, provider.liveHlsUrl("203"), "hls")
    }

    @Test
    fun tracksAreListedSelectedAndDisabled() {
        // No format is given, so the player has to work out the stream type from the URL itself.
        val key = (call("create", mapOf("url" to provider.liveHlsUrl("301"))) as Map<*, *>)["textureId"] as Long
        val id = mapOf("textureId" to key)
        // Tracks and stream info are filled in only after the stream loads, so both are polled.
        until("tracks") { (call("textTracks", id) as List<*>).isNotEmpty() && call("streamInfo", id) != null }
        val track = (call("textTracks", id) as List<*>).first() as Map<*, *>
        call("setTextTrack", id + mapOf("groupIndex" to track["groupIndex"], "trackIndex" to track["trackIndex"]))
        until("text track selected") { ((call("textTracks", id) as List<*>).first() as Map<*, *>)["isSelected"] == true }
        call("disableTextTracks", id)
        until("text track off") { ((call("textTracks", id) as List<*>).first() as Map<*, *>)["isSelected"] == false }
        call("disableAudioTracks", id)
        // With audio disabled the stream info loses its audio part, "AAC 1.0".
        until("audio off") { call("streamInfo", id) == "240p · H.264" }
        // A text track without trackIndex is refused with BAD_ARG.
        assertEquals("error BAD_ARG", call("setTextTrack", id + mapOf("groupIndex" to 0)))
    }

    @Test
    fun raceTwinRepliesOnceWithItsOutcomeAndHealthResumeIsLogged() {
        val key = (call("createForView", mapOf("url" to provider.liveTsUrl("401"), "format" to "ts")) as Map<*, *>)["playerKey"] as Long
        val id = mapOf("textureId" to key)
        until("playing") { call("isPlaying", id) == true }
        // The twin URL is not built by liveTsUrl and has no format, and the race replies
        // twinFailed.
        assertEquals("twinFailed", (call("raceTwin", id + mapOf("url" to "${provider.baseUrl}/live/x/y/402.ts")) as Map<*, *>)["outcome"])
        // A primary that stands still loses the race: the player switches to the twin.
        call("pause", id)
        // The primary is paused first so it stands still and the twin wins.
        assertEquals("twin", (call("raceTwin", id + mapOf("url" to provider.liveTsUrl("403"), "format" to "ts")) as Map<*, *>)["outcome"])
        // Only a GET for 403.ts counts as the twin being opened.
        until("twin opened") { provider.requests.any { it.endsWith("/403.ts") && it.startsWith("GET") } }
        assertEquals("error BAD_ARG", call("raceTwin", id))
        call("healthResume", id + mapOf("step" to 2, "freezeAgeMs" to 9000))
        // healthResume reports itself to Dart as a nativeLog line that names the step.
        until("health line") { toDart.any { it.first == "nativeLog" && (it.second as String).contains("resumed at step 2") } }
    }

    @Test
    fun refusedStreamsGiveAnErrorEventAndUnknownPlayersAreRefused() {
        // Creates an HLS player, listens on its events and returns the code of the first error
        // event.
        fun errorFrom(url: String): Any? {
            val key = (call("create", mapOf("url" to url, "format" to "hls")) as Map<*, *>)["textureId"] as Long
            engine.dartExecutor.listen("$channel/events/$key", null)
            until("error event") { eventsOn(key, "error").isNotEmpty() }
            return eventsOn(key, "error").first()["code"]
        }
        // A path the provider does not serve gives a bad-HTTP-status error.
        assertEquals("ERROR_CODE_IO_BAD_HTTP_STATUS", errorFrom("${provider.baseUrl}/live/tivra/secret/none.m3u8"))
        // A provider refusal (401/403/456) fails at once: the playlist is asked for once, not retried.
        provider.refuseStatus = 403
        assertEquals("ERROR_CODE_IO_BAD_HTTP_STATUS", errorFrom(provider.liveHlsUrl("501")))
        // Exactly one playlist request means the 403 was not retried.
        assertEquals(1, provider.requests.count { it.endsWith("/501.m3u8") })
        // Method calls for a key that was never created get NOT_FOUND; an empty url on create gets
        // BAD_ARG.
        assertEquals("error NOT_FOUND", call("play", mapOf("textureId" to 999L)))
        assertEquals("error BAD_ARG", call("create", mapOf("url" to "")))
    }

    @Test
    fun settingsAndToast() {
        call("setAudioOffset", mapOf("ms" to 900))
        // 900 ms is clamped to MAX_MS, and the relay below shows that value as 500.
        assertEquals(AudioOffset.MAX_MS, AudioOffset.offsetMs)
        TivraMedia3Plugin.notifyAudioOffsetChanged(AudioOffset.offsetMs)
        until("offset relayed") { toDart.contains("audioOffsetChanged" to mapOf("ms" to 500)) }
        call("showToast", mapOf("text" to "Channel list updated"))
        assertEquals("Channel list updated", ShadowToast.getTextOfLatestToast())
    }
}
