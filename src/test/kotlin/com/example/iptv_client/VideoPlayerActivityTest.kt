/*
 * Tests VideoPlayerActivity as Dart reaches it, through the plugin's launchFullscreen on a
 * FlutterActivity's engine. AndroidPart advances the app and hands back the top activity. `call`
 * sends a method and steps once, so `callForReply` sees only replies given in that step.
 * launchFullscreen's own reply comes when the screen ends, so it is kept in launchReply and polled
 * for. The tests also read the VOD progress journal through its drain and clear methods.
 */
package com.example.iptv_client

import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import io.flutter.embedding.android.FlutterActivity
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
import org.robolectric.shadows.ShadowDialog
import stubs.AndroidPart
import stubs.Host
import stubs.ProviderServer

/** The full-screen VOD screen as Dart reaches it: through TivraMedia3Plugin's launchFullscreen. */
@RunWith(RobolectricTestRunner::class)
class VideoPlayerActivityTest {
    /**
     * Each test instance starts its own provider; tearDown closes it.
     */
    private val provider = ProviderServer().start()
    private lateinit var android: AndroidPart
    private lateinit var messenger: BinaryMessenger
    private val toDart = mutableListOf<Pair<String, Any?>>()
    /**
     * Stays null until launchFullscreen replies, which happens only when the screen ends.
     */
    private var launchReply: Any? = null

    @Before
    fun setUp() {
        Host.install()
        val host = Robolectric.buildActivity(FlutterActivity::class.java).setup().get()
        val engine = host.getFlutterEngine()!!
        engine.plugins.add(TivraMedia3Plugin())
        messenger = engine.dartExecutor
        // Method calls the plugin makes on Dart are recorded in toDart and answered with
        // success(null).
        messenger.dart = object : BinaryMessenger.DartSide {
            override fun onInvoke(channel: String, method: String, arguments: Any?, result: MethodChannel.Result?) {
                toDart += method to arguments
                result?.success(null)
            }
            override fun onEvent(channel: String, event: Any?) {}
            override fun onEventError(channel: String, code: String, message: String?, details: Any?) {}
            override fun onEndOfStream(channel: String) {}
        }
        android = AndroidPart(host)
    }

    @After
    fun tearDown() = provider.close()

    private fun call(method: String, args: Any?, onReply: (Any?) -> Unit = {}) {
        messenger.call("tivra/media3_player", method, args, object : MethodChannel.Result {
            override fun success(result: Any?) = onReply(result)
            // An error passes only its code, so callForReply returns bare codes such as "BAD_ARG".
            override fun error(code: String, message: String?, details: Any?) = onReply(code)
            override fun notImplemented() = onReply("notImplemented")
        })
        android.step()
    }

    private fun callForReply(method: String, args: Any? = null): Any? {
        // "none" is returned when no reply arrived within the single step.
        var reply: Any? = "none"
        call(method, args) { reply = it }
        return reply
    }

    /** Launches the screen on the provider's clip and waits until it plays. */
    private fun launch(extra: Map<String, Any?> = emptyMap()): VideoPlayerActivity {
        call("launchFullscreen", mapOf("url" to provider.movieUrl("42"), "title" to "Test Movie") + extra) { launchReply = it }
        val screen = android.top() as VideoPlayerActivity
        // Polls up to 100 times at 100 ms, 10 s in all. Both the "Pause" label, which shows
        // playback, and a filled duration are needed.
        repeat(100) {
            // The timeline shows the duration at its next 250 ms tick, which may come after playing starts.
            if (screen.findViewById<TextView>(R.id.overlay_play_pause_label).text == "Pause" &&
                screen.findViewById<TextView>(R.id.overlay_duration).text.isNotEmpty()) return screen
            android.pass(100)
        }
        error("the clip never played")
    }

    private fun awaitLaunchReply(withinMs: Long = 5_000): Map<*, *> {
        // Passes 100 ms at a time while no reply has come; 5_000 ms gives at most 50 passes. The
        // cast fails if the reply never came.
        repeat((withinMs / 100).toInt()) { if (launchReply == null) android.pass(100) }
        return launchReply as Map<*, *>
    }

    @Test
    fun launchPlaysShowsOverlaySeeksByKeyAndRepliesWithTheResult() {
        val screen = launch(mapOf("progressKey" to "movie:42", "progressType" to "movie"))
        // A second launch while the screen is up is refused, and a launch without a url is refused
        // as BAD_ARG.
        assertEquals("ALREADY_LAUNCHED", callForReply("launchFullscreen", mapOf("url" to provider.movieUrl("43"))))
        assertEquals("BAD_ARG", callForReply("launchFullscreen", mapOf("title" to "no url")))
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.overlay_strap).visibility)
        assertEquals("Test Movie", screen.findViewById<TextView>(R.id.overlay_title).text)
        // The 6 s clip's duration is shown as "0:06".
        assertEquals("0:06", screen.findViewById<TextView>(R.id.overlay_duration).text)

        // Fast-forward by 10 s runs past the 6 s clip: after the scrub's debounce the player is at
        // the end, long before the clip could get there by playing, and the clip ends.
        screen.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD))
        android.pass(600)
        val position = screen.findViewById<TextView>(R.id.overlay_position).text.toString()
        assertTrue(position, position in setOf("0:05", "0:06")) // at or near the end (key frames 1 s apart)
        val reply = awaitLaunchReply()
        val durationMs = reply["durationMs"] as Long
        // The reported duration must fall within 100 ms of 6 s.
        assertTrue("duration $durationMs", durationMs in 5_900..6_100)
        // The final position must be within 100 ms of the duration, so the exit came from the clip
        // ending.
        assertTrue("final ${reply["finalPositionMs"]}", (reply["finalPositionMs"] as Long) >= durationMs - 100)
        assertEquals(true, reply["completed"])
        assertEquals(true, reply["everReady"])
        assertEquals(null, reply["errorCode"])
        // The journal keeps the exit's entry: completed, not overwritten when the screen stops.
        assertEquals(true, ((callForReply("drainVodProgressJournal") as List<*>).single() as Map<*, *>)["completed"])
    }

    @Test
    fun avSyncDialogNudgesTheOffsetAndTellsDart() {
        // The offset is process-wide, so it is reset before the first nudge is counted.
        AudioOffset.set(0)
        // A remote, not a touch screen: focus follows the keys.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        val screen = launch()
        screen.findViewById<View>(R.id.overlay_av_sync).performClick()
        android.step()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        dialog.currentFocus!!.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
        android.step()
        // One right press moves the offset by a 25 ms step, and the new value is relayed to Dart.
        assertEquals(25, AudioOffset.offsetMs)
        assertTrue(toDart.contains("audioOffsetChanged" to mapOf("ms" to 25)))
        // Down moves to "Reset"; select there puts the offset back to 0.
        dialog.currentFocus!!.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN))
        dialog.currentFocus!!.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER))
        android.step()
        assertEquals(0, AudioOffset.offsetMs)
        assertEquals("audioOffsetChanged" to mapOf("ms" to 0), toDart.last())
        dialog.dismiss()
        // closeFullscreen replies true. The launch reply is then awaited so the screen has ended
        // before the next test.
        assertEquals(true, callForReply("closeFullscreen"))
        awaitLaunchReply()
    }

    @Test
    fun closingJournalsThePositionForDrainAndClear() {
        val prefs = org.robolectric.RuntimeEnvironment.getApplication()
            .getSharedPreferences("tivra_vod_progress_journal", 0)
        // Seeds an older entry in the journal's preferences; it is cleared below so the drain
        // returns only this launch's entry.
        prefs.edit().putString("movie:old", """{"key":"movie:old","type":"movie"}""").commit()
        launch(mapOf("progressKey" to "movie:42", "progressType" to "movie", "progressProviderId" to "p1"))
        android.pass(300)
        assertEquals(true, callForReply("closeFullscreen"))
        val reply = awaitLaunchReply()
        // Closed before the end, so completed is false.
        assertEquals(false, reply["completed"])
        // A vodCheckpoint call must have reached Dart during playback or at close.
        assertTrue(toDart.any { it.first == "vodCheckpoint" })

        callForReply("clearVodProgressJournal", mapOf("key" to "movie:old"))
        val entries = callForReply("drainVodProgressJournal") as List<*>
        val entry = entries.single() as Map<*, *>
        assertEquals("movie:42", entry["key"])
        assertEquals("p1", entry["providerId"])
        assertEquals(provider.movieUrl("42"), entry["url"])
        // The journal entry's position and duration match what the launch reply reported.
        assertEquals(reply["finalPositionMs"], entry["posMs"])
        assertEquals(reply["durationMs"], entry["durMs"])
        // A second drain is empty, so draining also removes what it returns.
        assertEquals(emptyList<Any>(), callForReply("drainVodProgressJournal"))
    }
}
