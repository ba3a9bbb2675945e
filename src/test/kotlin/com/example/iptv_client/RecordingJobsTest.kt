/*
 * Robolectric tests of the recorder and scheduler channels, registered on a standalone
 * DartExecutor and driven against a ProviderServer that is started for each test. Each test gets a
 * fresh WorkManager, and the recordings folder is saved in Flutter's shared preferences. The tests
 * call the channels as Dart would, then advance Android through AndroidPart until a condition
 * holds. They check the recorder's live status, the outcomes saved by RecordingOutcomeStore and
 * the rows in SchedulingDatabase. Teardown clears ActiveRecordings and resets the streaming server
 * and StorageManager singletons, so no recording or target carries into the next test.
 */
package com.example.iptv_client

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.example.iptv_client.storage.StorageManager
import com.example.iptv_client.storage.StorageRole
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.AndroidPart
import stubs.ExternalStorageDocuments
import stubs.ProviderServer

/** The recorder and scheduler channels as MainActivity registers them, against the provider stand-in. */
@RunWith(RobolectricTestRunner::class)
class RecordingJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val messenger = DartExecutor()
    /**
     * Each test gets its own server, which tearDown closes.
     */
    private val provider = ProviderServer().start()
    private val recordings = File(app.filesDir, "recordings")
    private lateinit var android: AndroidPart

    @Before
    fun setUp() {
        // WorkManager as its startup initializer makes it (Robolectric creates no provider), one per test.
        WorkManagerImpl.setDelegate(null)
        // WorkManager.initialize throws when a default instance already exists, so the static is
        // cleared through reflection first.
        WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
        WorkManager.initialize(app, Configuration.Builder().build())
        android = AndroidPart(Robolectric.buildActivity(Activity::class.java).setup().get())
        MethodChannel(messenger, RECORDER).setMethodCallHandler(RecorderChannelHandler(app.applicationContext))
        MethodChannel(messenger, SCHEDULER).setMethodCallHandler(SchedulerChannelHandler(app.applicationContext))
        // Flutter's shared_preferences stores its keys with the flutter. prefix. commit writes
        // synchronously, so the handlers see the folder at once.
        prefs().edit().putString("flutter.tivra.recordings_dir", recordings.path).commit()
    }

    @After
    fun tearDown() {
        provider.close()
        ActiveRecordings.clear()
        LocalStreamingServer.resetForTest()
        StorageManager.resetForTest()
    }

    @Test
    fun manualRecordingIsStatusedServedStoppedAndLogged() {
        // A blank url is refused, and error replies come back from call as "error CODE".
        assertEquals("error INVALID_ARGS", call(RECORDER, "startRecording", mapOf("url" to " ", "outputPath" to "x")))
        val out = File(recordings, "manual-1")
        assertEquals(true, call(RECORDER, "startRecording", mapOf(
            "url" to provider.liveHlsUrl("7"), "outputPath" to out.path, "channelName" to "Seven", "title" to "News")))
        // The test waits until more than 100 000 bytes have been written, so that status,
        // streaming and duration have real data to work with.
        passUntil { (ActiveRecordings.channelMaps().firstOrNull()?.get("bytes") as Long? ?: 0L) > 100_000 }

        assertEquals(out.path, call(RECORDER, "getActiveRecording"))
        val status = (call(RECORDER, "getActiveRecordings") as List<*>).single() as Map<*, *>
        // The recordingId is the last folder name of outputPath, here manual-1.
        assertEquals(listOf("manual-1", "Seven", "News"), listOf(status["recordingId"], status["channelName"], status["title"]))
        assertTrue(status.containsKey("stopAtMs"))
        val file = File(out, "recording.ts")
        assertEquals("file://${file.path}", call(RECORDER, "getStreamingUrl", mapOf("recordingId" to "manual-1")))
        // The loopback server follows the file while it is written.
        URL(LocalStreamingServer.urlFor("manual-1")).openStream().use { assertEquals(0x47, it.read()) }

        assertEquals(null, call(RECORDER, "stopRecording", mapOf("recordingId" to "manual-1")))
        passUntil { ActiveRecordings.count() == 0 }
        val outcome = RecordingOutcomeStore.load(RecordingOutcomeStore.dirFor(app), "manual-1")!!
        assertEquals(Verdict("completed", null), RecordingOutcomeClassifier.classify(outcome))
        // The outcome's byte count must match the file exactly, and ffprobe must find at least 2 s
        // of media.
        assertEquals(file.length(), outcome.bytes)
        assertTrue(durationSec(file) >= 2.0)

        val hls = File(recordings, "hls-1").apply { mkdirs() }
        File(hls, "index.m3u8").writeText("#EXTM3U\n")
        val url = call(RECORDER, "getStreamingUrl", mapOf("recordingId" to "hls-1")) as String
        // A folder holding index.m3u8 is served over the loopback server instead, under
        // /recording/<id>/index.m3u8.
        assertTrue(url.endsWith("/recording/hls-1/index.m3u8"))
        assertEquals("#EXTM3U\n", URL(url).readText())

        val events = call(SCHEDULER, "drainEvents") as List<*>
        // The log records the start and a stop by the user, tagged id=manual because the recording
        // was not scheduled.
        assertTrue(events.any { "[Recorder] started id=manual ch=\"Seven\" rec=manual-1" in it as String })
        assertTrue(events.any { "[Recorder] stopped id=manual ch=\"Seven\" rec=manual-1 by=user" in it as String })
    }

    @Test
    fun aStreamThatEndsIsResumedIntoTheSameFileAndARefusalIsKept() {
        val out = File(recordings, "resume-1")
        // The VOD clip ends after its 6 s: each later part is appended onto recording.ts.
        call(RECORDER, "startRecording", mapOf("url" to provider.movieUrl("3"), "outputPath" to out.path))
        val file = File(out, "recording.ts")
        // Once the clip ends, the recorder reports reconnecting while it waits to resume, and
        // first takes the file size at that point.
        passUntil { file.length() > 0 && ActiveRecordings.channelMaps().single()["reconnecting"] == true }
        val first = file.length()
        // One resume must at least double the file, which shows it appended to recording.ts
        // instead of replacing it.
        passUntil { (ActiveRecordings.channelMaps().single()["resumes"] as Int) >= 1 && file.length() >= 2 * first }
        provider.refuseStatus = 403
        // With every request now refused with 403, the next resume fails and the recorder is back
        // to reconnecting.
        passUntil { (ActiveRecordings.channelMaps().single()["resumes"] as Int) >= 2 && ActiveRecordings.channelMaps().single()["reconnecting"] == true }
        call(RECORDER, "stopRecording", mapOf("recordingId" to "resume-1"))
        passUntil { ActiveRecordings.count() == 0 }
        val outcome = RecordingOutcomeStore.load(RecordingOutcomeStore.dirFor(app), "resume-1")!!
        // The outcome keeps the last refusal status, and its byte count still equals the single
        // file's length.
        assertEquals(403, outcome.lastRefusal)
        assertEquals(file.length(), outcome.bytes)
    }

    @Test
    fun aTargetWithNoRawPathReceivesTheRecordingThroughAPipe() {
        // A SAF tree on a drive the app has no raw path to.
        ExternalStorageDocuments.install()
        val drive = File(app.cacheDir, "drive").apply { mkdirs() }
        ExternalStorageDocuments.volumes["5678-ABCD"] = drive
        runBlocking { StorageManager.get(app).setSafTarget(StorageRole.RECORDINGS, ExternalStorageDocuments.treeUri("5678-ABCD").toString(), "Drive") }
        call(RECORDER, "startRecording", mapOf("url" to provider.movieUrl("4"), "outputPath" to File(recordings, "drive-1").path))
        // Once the clip has ended the recorder waits to resume it.
        passUntil { ActiveRecordings.channelMaps().singleOrNull()?.get("reconnecting") == true }
        call(RECORDER, "stopRecording", mapOf("recordingId" to "drive-1"))
        passUntil { ActiveRecordings.count() == 0 }
        val outcome = RecordingOutcomeStore.load(RecordingOutcomeStore.dirFor(app), "drive-1")!!
        // The bytes arrive on the SAF tree as drive-1.ts, and nothing is written to the outputPath
        // folder.
        assertEquals(drive.walk().single { it.name == "drive-1.ts" }.length(), outcome.bytes)
        assertTrue(outcome.bytes > RecordingOutcomeClassifier.MIN_SUCCESS_BYTES)
        assertFalse(File(recordings, "drive-1/recording.ts").exists())
    }

    @Test
    fun aFolderThatCannotBeMadeEndsTheRecordingAtOnce() {
        // plain is made as a regular file, so no folder can be created under it.
        val plain = File(recordings, "plain").apply { parentFile!!.mkdirs(); writeText("x") }
        call(RECORDER, "startRecording", mapOf("url" to provider.liveHlsUrl("7"), "outputPath" to File(plain, "bad-1").path))
        passUntil { RecordingOutcomeStore.load(RecordingOutcomeStore.dirFor(app), "bad-1") != null }
        val outcome = RecordingOutcomeStore.load(RecordingOutcomeStore.dirFor(app), "bad-1")!!
        // The failure is classified as storage_failed with no resume attempts.
        assertEquals(Verdict("failed", "storage_failed"), RecordingOutcomeClassifier.classify(outcome))
        assertEquals(0, outcome.resumes)
    }

    @Test
    fun scheduledRecordingsThroughEachHintEndInRecordingsDb() {
        // This second server refuses tokens, so a Stalker hint that points at its portal cannot
        // yield a stream URL.
        val refusing = ProviderServer().start().apply { refuseTokens = true }
        prefs().edit()
            .putString("flutter.active_provider_type", "xtream")
            .putString("flutter.active_provider_base_url", provider.baseUrl + "/")
            .putString("flutter.active_provider_username", provider.user)
            .putString("flutter.active_provider_password", provider.pass).commit()
        val now = System.currentTimeMillis()
        val end = now + 15_000
        // The hint's path holds old/creds instead of the user and password saved above.
        val stale = "${provider.baseUrl}/live/old/creds/101.m3u8"
        fun stalker(portal: String) = StalkerHint(portal, "00:1a:79:00:00:01", "SN1", "ffmpeg http://localhost/ch/202", "UTC").encode()
        schedule("xtream-1", "101", stale, end)
        schedule("stalker-1", "202", stalker(provider.stalkerPortal), end)
        schedule("refused-1", "203", stalker(refusing.stalkerPortal), end)
        // Its window ended a second ago, so it is expected to fail as missed_window without
        // recording.
        schedule("late-1", "204", stale, now - 1_000)
        assertTrue(call(SCHEDULER, "enqueueStart", mapOf("scheduleId" to "later-1", "channelId" to "205",
            "urlHint" to stale, "initialDelayMs" to 60_000)) is String)
        call(SCHEDULER, "enqueueStop", mapOf("scheduleId" to "later-1", "initialDelayMs" to 120_000))
        call(SCHEDULER, "cancelWork", mapOf("scheduleId" to "later-1"))

        // Only xtream-1 and stalker-1 can record, so exactly two are active while both run.
        passUntil { status("xtream-1") == "in_progress" && ActiveRecordings.count() == 2 }
        val stopAts = (call(RECORDER, "getActiveRecordings") as List<*>).map { (it as Map<*, *>)["stopAtMs"] }
        // Both active recordings carry the stopAtMs that schedule passed in.
        assertEquals(listOf(end, end), stopAts)
        // The 40 s limit allows all three rows to reach a final status once the 15 s window has
        // passed.
        passUntil(40_000) { listOf("xtream-1", "stalker-1", "refused-1").all { status(it) in setOf("completed", "partial", "failed") } }
        refusing.close()

        assertEquals("completed" to null, row("xtream-1"))
        assertEquals("completed" to null, row("stalker-1"))
        assertEquals("failed" to "stream_url_unavailable", row("refused-1"))
        assertEquals("failed" to "missed_window", row("late-1"))
        val notes = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        // A missed or failed schedule posts a notification containing "wasn't recorded".
        assertTrue(notes.any { "wasn't recorded" in it.extras.getString("android.text")!! })
        val wm = WorkManager.getInstance(app)
        assertEquals(listOf(WorkInfo.State.CANCELLED, WorkInfo.State.CANCELLED),
            listOf("start-later-1", "stop-later-1").map { wm.getWorkInfosForUniqueWork(it).get().single().state })
    }

    @Test
    fun commandSyncSchedulesAndCancels() {
        // The window opens an hour from now, so none of the synced schedules starts during the
        // test.
        val start = System.currentTimeMillis() + 3_600_000
        fun cmd(op: String, id: String, channel: String) = JSONObject(mapOf("op" to op, "id" to id, "channelId" to channel,
            "channelName" to "Ch $channel", "title" to "Show", "startTimeMs" to start, "endTimeMs" to start + 1_800_000,
            "urlHint" to provider.liveHlsUrl(channel)))
        val commands = JSONArray(listOf(cmd("schedule", "sync-1", "11"), cmd("schedule", "sync-2", "12"),
            cmd("cancel", "", "12"), cmd("schedule", "sync-3", "12")))
        prefs().edit().putString(CommandSyncWorker.KEY_COMMANDS, commands.toString()).commit()
        CommandSyncWorker.register(app)
        // The worker removes the commands key once it has applied them, and sync-3 then has a row.
        passUntil { !prefs().contains(CommandSyncWorker.KEY_COMMANDS) && status("sync-3") != null }

        // The cancelled row gives its slot up to the one scheduled after it.
        assertEquals(listOf("pending", null, "pending"), listOf("sync-1", "sync-2", "sync-3").map { status(it) })
        val wm = WorkManager.getInstance(app)
        passUntil { wm.getWorkInfosForUniqueWork("start-sync-2").get().single().state == WorkInfo.State.CANCELLED }
        assertEquals(WorkInfo.State.ENQUEUED, wm.getWorkInfosForUniqueWork("start-sync-1").get().single().state)
        assertEquals(WorkInfo.State.ENQUEUED, wm.getWorkInfosForUniqueWork("stop-sync-3").get().single().state)
    }

    @Test
    fun hintsAndPathsKeepEveryField() {
        val hint = StalkerHint("http://portal.test/c/", "00:1A:79:00:00:01", "SN 1", "ffmpeg http://x/ch/1", "Europe/Paris")
        // encode and parse round-trip every field, including the space in the serial and the
        // region time zone.
        assertEquals(hint, StalkerHint.parse(hint.encode()))
        ActiveRecordings.put(ActiveRecordingInfo("r", "/rec/r", null, null, null, 1, 1, null))
        // The lookup ignores a trailing slash on the output path.
        assertEquals("r", ActiveRecordings.byOutputPath("/rec/r/")?.recordingId)
    }

    private fun schedule(id: String, channel: String, hint: String, end: Long) {
        SchedulingDatabase.get(app).insertPending(id, channel, "Ch $channel", null, "Show $id",
            System.currentTimeMillis(), end, System.currentTimeMillis())
        call(SCHEDULER, "enqueueStart", mapOf("scheduleId" to id, "channelId" to channel, "urlHint" to hint,
            "initialDelayMs" to 0, "stopAtMs" to end))
        // The stop delay is the time left until end. For late-1 it is below zero, about -1000 ms.
        call(SCHEDULER, "enqueueStop", mapOf("scheduleId" to id, "initialDelayMs" to end - System.currentTimeMillis()))
    }

    private fun status(id: String) = SchedulingDatabase.get(app).load(id)?.status

    private fun row(id: String): Pair<String, String?> =
        SchedulingDatabase.get(app).readableDatabase.rawQuery(
            "SELECT status, failure_reason FROM scheduled_recordings WHERE id = ?", arrayOf(id),
        ).use { it.moveToFirst(); it.getString(0) to it.getString(1) }

    private fun prefs() = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)

    /** Calls [method] as Dart would and lets Android run until the reply comes. */
    private fun call(channel: String, method: String, args: Map<String, Any?> = emptyMap()): Any? {
        var reply: Any? = null
        var replied = false
        messenger.call(channel, method, args, object : MethodChannel.Result {
            override fun success(result: Any?) { reply = result; replied = true }

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                // The prefix keeps error codes apart from plain string results.
                reply = "error $errorCode"; replied = true
            }

            override fun notImplemented() { reply = "notImplemented"; replied = true }
        })
        passUntil { replied }
        return reply
    }

    private fun passUntil(timeoutMs: Long = 20_000, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            // Each pass advances Android by 100 ms. The default limit is 20 s of real time.
            android.pass(100)
        }
    }

    private fun durationSec(file: File): Double {
        // This needs ffprobe on the PATH. csv=p=0 prints only the duration in seconds, which is
        // then parsed as a Double.
        val p = ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", file.path).start()
        return p.inputStream.bufferedReader().readText().trim().toDouble().also { p.waitFor() }
    }

    private companion object {
        const val RECORDER = "com.tivra.app/recorder"
        const val SCHEDULER = "com.tivra.app/scheduler"
    }
}
