/*
 * Robolectric tests of the buffer channel against a ProviderServer, which the tests start once and
 * share. Each test registers the buffer and storage channels as MainActivity does, calls them
 * through the engine's messenger as Dart would, and polls with await until the reply or the side
 * effect appears. The tests cover loopback HLS serving and playback through the texture player,
 * writing through a pipe to a SAF tree, sweeping orphaned buffer folders on a USB target, stop
 * cleanup, and the single retry with the other bitstream filter choice. Whatever sessions remain
 * are stopped after each test.
 */
package com.example.iptv_client

import android.os.Looper
import android.os.UserHandle
import com.example.iptv_client.storage.InMemoryLiveBufferCodecCache
import com.example.iptv_client.storage.PipeBridge
import com.example.iptv_client.storage.SafPickerLauncher
import com.example.iptv_client.storage.StorageChannelHandler
import com.example.iptv_client.storage.StorageManager
import com.example.iptv_client.storage.StorageRole
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.StorageVolumeBuilder
import stubs.ExternalStorageDocuments
import stubs.Host
import stubs.ProviderServer

@RunWith(RobolectricTestRunner::class)
class BufferChannelHandlerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val engine = FlutterEngine(app)
    /**
     * The tests drive this messenger from the Dart side with call and listen, and its dart hook
     * receives what the engine sends back.
     */
    private val messenger = engine.dartExecutor

    @Before
    fun setUp() {
        // The pipe and USB tests set buffer targets on the shared StorageManager, so it is cleared
        // before each test registers fresh handlers.
        StorageManager.resetForTest()
        // Both channels as MainActivity registers them.
        MethodChannel(messenger, BUFFER).setMethodCallHandler(BufferChannelHandler(app))
        val storage = MethodChannel(messenger, STORAGE)
        // The picker is never opened here, because the tests set targets directly through
        // setSafTarget or setUsbTarget.
        val launcher = object : SafPickerLauncher { override fun launch(initialUri: String?) = false }
        storage.setMethodCallHandler(StorageChannelHandler(app, PipeBridge.get(app), launcher).apply { setChannel(storage) })
    }

    @After
    fun tearDown() {
        // Every session still registered under its bufferId is stopped, so no running buffer or
        // folder carries over into the next test.
        BufferChannelHandler.sessions.keys.forEach { call("stop", mapOf("bufferId" to it)) }
    }

    /**
     * The reply is the loopback playlist URL on success, or the error code string when call gets
     * an error.
     */
    private fun start(id: String) =
        call("start", mapOf("bufferId" to id, "url" to provider.liveHlsUrl("7"), "bufferMinutes" to 1))

    @Test
    fun startServesTheProviderStreamOnLoopback() {
        val url = start("live-1") as String
        assertTrue(url, url.matches(Regex("http://127\\.0\\.0\\.1:\\d+/buffer/live-1/index\\.m3u8")))
        var playlist = ""
        // The playlist may still be empty when the first fetch answers, so the test polls until it
        // lists a seg- entry. It keeps that text to pick the segment name.
        await { get(url)?.decodeToString()?.also { playlist = it }?.contains("seg-") == true }
        val segment = playlist.lines().first { it.startsWith("seg-") }
        assertTrue(get(url.replace("index.m3u8", segment))!!.isNotEmpty())

        // The player plays it, created as the Dart side creates a texture player.
        Host.install()
        engine.plugins.add(TivraMedia3Plugin())
        val events = CopyOnWriteArrayList<Any?>()
        messenger.dart = object : BinaryMessenger.DartSide {
            override fun onInvoke(channel: String, method: String, arguments: Any?, result: MethodChannel.Result?) {}
            override fun onEvent(channel: String, event: Any?) { events.add(event) }
            override fun onEventError(channel: String, code: String, message: String?, details: Any?) {}
            override fun onEndOfStream(channel: String) {}
        }
        // create answers with a map, and its textureId names both the player and its event
        // channel.
        val player = (call("create", mapOf("url" to url, "format" to "hls"), PLAYER) as Map<*, *>)["textureId"]
        messenger.listen("$PLAYER/events/$player", null)
        val id = mapOf("textureId" to player)
        // Playback only counts once the player has reported ready over the event channel that
        // listen opened.
        await { mapOf("event" to "stateChanged", "state" to "ready") in events }
        val position = call("position", id, PLAYER) as Long
        // The position has to grow by more than 500 ms beyond the first reading, which shows the
        // buffered stream is actually playing and not only opened.
        await { call("position", id, PLAYER) as Long > position + 500 }
        call("dispose", id, PLAYER)
    }

    @Test
    fun statusWhileRunningAndThePipeFeedsATargetWithoutRawPath() {
        // A SAF tree on a drive the app has no raw path to.
        ExternalStorageDocuments.install()
        val drive = File(app.cacheDir, "drive").apply { mkdirs() }
        ExternalStorageDocuments.volumes["5678-ABCD"] = drive
        val tree = ExternalStorageDocuments.treeUri("5678-ABCD").toString()
        val set = call("setSafTarget", mapOf("role" to "buffer", "uriString" to tree, "displayName" to "Drive"), STORAGE)
        // A SAF tree on a volume with no raw path forces the buffer to write through PipeBridge
        // rather than to a file path.
        assertEquals(mapOf("success" to true), set)
        val id = mapOf("bufferId" to "pipe-1")
        start("pipe-1")
        await { call("currentManifestText", id) != null }
        assertEquals(true, call("isRunning", id))
        // achievedMbps may answer null before any bytes flow, and that counts as 0.0.
        await { (call("achievedMbps", id) as Double? ?: 0.0) > 0.0 }
        // The storage channel reports the buffer as an active consumer only while the session
        // runs, and reports false again once stop returns.
        assertEquals(mapOf("active" to true), call("hasActiveBufferConsumer", emptyMap(), STORAGE))
        call("stop", id)
        assertEquals(mapOf("active" to false), call("hasActiveBufferConsumer", emptyMap(), STORAGE))
        // single fails unless exactly one file with that name exists anywhere under the drive, so
        // the pipe must have produced one non-empty buffer_pipe-1.ts.
        assertTrue(drive.walk().single { it.name == "buffer_pipe-1.ts" }.length() > 0)
    }

    @Test
    fun orphanedBufferFoldersOnTheTargetAreSweptAndALiveOneStays() {
        val usb = File(app.cacheDir, "usb").apply { mkdirs() }
        // A mounted volume with filesystem UUID ABCD-1234 gives setUsbTarget a raw path, and the
        // buffer folders then live under usb/TIVRA/tivra-buffer.
        shadowOf(app.getSystemService(android.os.storage.StorageManager::class.java)).addStorageVolume(
            StorageVolumeBuilder("usb1", usb, "USB", UserHandle.of(0), "mounted").setFsUuid("ABCD-1234").build(),
        )
        runBlocking { StorageManager.get(app).setUsbTarget(StorageRole.BUFFER, "ABCD-1234", "TIVRA", "USB") }
        val buffers = File(usb, "TIVRA/tivra-buffer")
        start("live-2")
        await { File(buffers, "live-2/index.m3u8").exists() }
        // old-1 has no running session, so the sweep treats it as orphaned. live-2 belongs to the
        // session started above and must survive.
        val orphan = File(buffers, "old-1").apply { mkdirs(); File(this, "seg-000001.ts").writeText("x") }
        RecordingForegroundService.sweepOrphanedBufferDirs(app)
        assertFalse(orphan.exists())
        assertTrue(File(buffers, "live-2/index.m3u8").exists())
    }

    @Test
    fun stopEndsTheSessionAndRemovesItsFolder() {
        val url = start("stop-1") as String
        val dir = BufferChannelHandler.sessions.getValue("stop-1").scratchDir
        await { File(dir, "index.m3u8").exists() }
        val id = mapOf("bufferId" to "stop-1")
        // stop answers null both for a running session and for an id that never started, so
        // callers may call it again without an error.
        assertNull(call("stop", id))
        assertEquals(false, call("isRunning", id))
        // The session's scratch folder is deleted by stop, and get returns null because the
        // playlist no longer answers 200.
        assertFalse(dir.exists())
        assertNull(get(url))
        assertNull(call("stop", mapOf("bufferId" to "never-started")))
        // A bufferId containing a slash is refused with INVALID_ARGS before any session starts.
        assertEquals("INVALID_ARGS", start("ch/1"))
    }

    @Test
    fun aFailedStartWithoutPlaylistRetriesOnceWithTheOtherBsfChoice() {
        val commands = mutableListOf<String>()
        val cache = InMemoryLiveBufferCodecCache()
        val session = RollingBufferSession(
            "retry-1", "http://127.0.0.1:9/live/1.m3u8", null, 1, PipeBridge.get(app),
            ffmpegRunner = { cmd, done -> commands.add(cmd); done(1); commands.size.toLong() },
            codecCache = cache, scratchDir = File(app.cacheDir, "retry-1"),
        )
        session.start()
        // The runner is called synchronously, so both attempts have run by the time start returns:
        // the first, then exactly one retry and no third.
        assertEquals(2, commands.size)
        assertTrue(commands[0].contains("-bsf:a aac_adtstoasc") && !commands[1].contains("-bsf:a"))
        assertEquals(false, cache.getAacBsf("127.0.0.1/1"))
    }

    /** Calls the channel as Dart does and waits for the reply: its value, or the error code. */
    private fun call(method: String, args: Map<String, Any?>, channel: String = BUFFER): Any? {
        var reply: Any? = null
        var done = false
        messenger.call(channel, method, args, object : MethodChannel.Result {
            override fun success(result: Any?) { reply = result; done = true }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = errorCode; done = true }
            override fun notImplemented() { reply = "notImplemented"; done = true }
        })
        await { done }
        return reply
    }

    /** Waits for [cond], the main looper's clock kept in step with real time. */
    private fun await(cond: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (!cond()) {
            // Each condition gets 30 s of real time before the test fails.
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            Thread.sleep(20)
            // Real sleep lets the server and ffmpeg threads progress, and idling the main looper
            // by the same 20 ms runs the callbacks posted or delayed on it in step.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
    }

    private fun get(url: String): ByteArray? = (URL(url).openConnection() as HttpURLConnection).run {
        // Any status other than 200 gives null instead of throwing. The connection is always
        // closed.
        try { if (responseCode == 200) inputStream.readBytes() else null } finally { disconnect() }
    }

    companion object {
        private const val BUFFER = "com.tivra.app/buffer"
        private const val STORAGE = "com.tivra.app/storage"
        private const val PLAYER = "tivra/media3_player"
        /**
         * One ProviderServer serves every test in the class and is closed only after the last one.
         */
        private val provider = ProviderServer().start()

        @AfterClass @JvmStatic
        fun closeProvider() = provider.close()
    }
}
