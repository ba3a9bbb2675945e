/*
 * Tests overnight sync as MainActivity and the manifest join it. OvernightChannel runs on a
 * separate main DartExecutor, alongside the scheduler's preferences, AlarmManager and
 * OvernightSyncService. The Dart class records method calls and engine entrypoints, and every
 * FlutterEngine created during a test gets the same Dart. The AppForeground flags decide whether a
 * run goes to the main channel or a headless engine. Each test then reads lastRun's JSON for the
 * outcome, reason, trigger and summary.
 */
package com.example.iptv_client.overnight

import android.app.Activity
import android.app.AlarmManager
import android.app.UiModeManager
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Looper
import android.provider.Settings
import com.example.iptv_client.ActiveRecordingInfo
import com.example.iptv_client.ActiveRecordings
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import java.time.Duration
import java.time.Instant
import java.time.ZonedDateTime
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The overnight channel, alarm, receiver and service, joined as MainActivity and the manifest join them. */
@RunWith(RobolectricTestRunner::class)
class OvernightSyncTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var activity: Activity
    private val main = DartExecutor()
    private val dart = Dart()
    private val engines = mutableListOf<FlutterEngine>()
    /**
     * A getter, so every read goes to the scheduler's shared preferences as they are now.
     */
    private val prefs get() = app.getSharedPreferences(OvernightSyncScheduler.PREFS, 0)
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))

    /** Plays Dart: records what the app sends it and the entrypoints engines run. */
    private class Dart : BinaryMessenger.DartSide {
        val calls = mutableListOf<String>()
        var entrypoint: String? = null
        override fun onInvoke(channel: String, method: String, arguments: Any?, result: MethodChannel.Result?) {
            calls += "$method $arguments"
            result?.success(null)
        }
        override fun onEvent(channel: String, event: Any?) {}
        override fun onEventError(channel: String, code: String, message: String?, details: Any?) {}
        override fun onEndOfStream(channel: String) {}
        override fun onEntrypoint(library: String, function: String) { entrypoint = "$library $function" }
    }

    @Before
    fun setUp() {
        // The service's static state is reset before and after each test, so no run carries over
        // between tests.
        OvernightSyncService.resetForTest()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // As MainActivity registers the channel on its engine and flags its lifecycle.
        main.dart = dart
        val channel = MethodChannel(main, OvernightChannel.NAME)
        channel.setMethodCallHandler(OvernightChannel(activity, null))
        OvernightChannel.mainEngineChannel = channel
        AppForeground.activityAlive = true
        AppForeground.activityResumed = true
        // Each engine created from here on is recorded and given the same Dart, so a headless
        // run's calls and entrypoint are seen.
        FlutterEngine.created = { engines += it; it.dartExecutor.dart = dart }
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        // The window opens six hours from now, so nothing falls due at once.
        val now = ZonedDateTime.now()
        // Stores the window start as a minute of the day, six hours ahead and wrapped at 1440. At
        // 22:30 it is (1350 + 360) % 1440 = 270, which is 04:30.
        prefs.edit().putLong(OvernightSyncScheduler.KEY_START, ((now.hour * 60 + now.minute + 360) % 1440).toLong()).commit()
    }

    @After
    fun tearDown() {
        AppForeground.activityAlive = false
        AppForeground.activityResumed = false
        OvernightChannel.mainEngineChannel = null
        OvernightChannel.mainRunCallbacks = null
        FlutterEngine.created = null
        ActiveRecordings.clear()
        OvernightSyncService.resetForTest()
    }

    private fun call(method: String, args: Any? = null, messenger: BinaryMessenger = main): Any? {
        // Read straight after call returns, so only a reply given during the call is seen;
        // otherwise "no reply" comes back.
        var reply: Any? = "no reply"
        messenger.call(OvernightChannel.NAME, method, args, object : MethodChannel.Result {
            override fun success(result: Any?) { reply = result }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = "error $errorCode" }
            override fun notImplemented() { reply = "notImplemented" }
        })
        return reply
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Android's part: the service the app started is created and given its start command. */
    private fun startService() {
        // Runs pending main-looper work first so the app's start request has been made. Then the
        // service is built from that intent and given start command 1.
        idle()
        Robolectric.buildService(OvernightSyncService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
    }

    /**
     * Joins the four fields with spaces; an empty reason or summary leaves a double or trailing
     * space, as in "done  manual".
     */
    private fun lastRun(): String = JSONObject(call("lastRun") as String)
        .let { "${it.getString("outcome")} ${it.getString("reason")} ${it.getString("trigger")} ${it.getString("summary")}" }

    @Test
    fun conditions() {
        shadowOf(activity.getSystemService(BatteryManager::class.java)).setIsCharging(true)
        val uiMode = shadowOf(activity.getSystemService(UiModeManager::class.java))
        uiMode.setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        // A metered Wi-Fi link: unmetered enough on a TV only.
        val cm = activity.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        // Wi-Fi with internet but no not-metered capability, which counts as metered.
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        // Reports false until the recording service has an entry in ActiveRecordings.
        assertEquals(false, call("isRecording"))
        // What the recording service holds while it records.
        ActiveRecordings.put(ActiveRecordingInfo("r1", "/recordings/news", null, null, null, 0, 0, null))

        assertEquals(listOf(true, true, true, true), listOf("isCharging", "isUnmetered", "isTv", "isRecording").map { call(it) })
        uiMode.setCurrentModeType(Configuration.UI_MODE_TYPE_NORMAL)
        // Leaving TV mode turns isUnmetered false as well, since metered Wi-Fi counts as unmetered
        // only on a TV.
        assertEquals(listOf(false, false), listOf("isTv", "isUnmetered").map { call(it) })
    }

    @Test
    fun schedule() {
        // lastRun is null before any run, and the exact-alarm permission was granted in setUp.
        assertNull(call("lastRun"))
        assertEquals("granted", call("permissionState"))
        val armed = call("schedule", mapOf("reason" to "settings")) as Map<*, *>
        val at = armed["at"] as Long
        val local = Instant.ofEpochMilli(at).atZone(ZonedDateTime.now().zone)
        val start = prefs.getLong(OvernightSyncScheduler.KEY_START, 0).toInt()
        // The armed time must be in the future and within 20 minutes after the window start.
        // floorMod handles the midnight wrap: with start 1430 and a local 00:05, floorMod(5 -
        // 1430, 1440) = 15.
        assertTrue(at > System.currentTimeMillis() && Math.floorMod(local.hour * 60 + local.minute - start, 1440) <= 20)
        assertEquals(true, armed["exact"])
        assertEquals(at, prefs.getLong(OvernightSyncScheduler.KEY_NEXT_AT, 0))
        // The alarm's trigger time matches the time stored in KEY_NEXT_AT.
        assertEquals(at, alarms.peekNextScheduledAlarm()!!.triggerAtTime)

        call("cancel")
        assertNull(alarms.peekNextScheduledAlarm())
        // Cancelling removes both the alarm and the stored next time.
        assertEquals(false, prefs.contains(OvernightSyncScheduler.KEY_NEXT_AT))

        // Without the exact-alarm permission the alarm is armed inexact.
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        assertEquals("missing", call("permissionState"))
        // Without the permission the same time is armed, with exact false.
        assertEquals(mapOf("at" to at, "exact" to false), call("schedule"))
        call("openExactAlarmSettings")
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun runNow() {
        // Activity alive (even in front, as the run is manual): the main engine runs it.
        call("runNow")
        startService()
        // With the activity alive, even in front, a manual run is sent to the main channel as
        // runOvernight with interactive=true.
        assertEquals("runOvernight {trigger=manual, interactive=true}", dart.calls.last())
        call("done", mapOf("summary" to """{"providers":2}"""))
        idle()
        // The empty reason leaves the double space after "done".
        assertEquals("""done  manual {"providers":2}""", lastRun())

        // No activity: a headless engine runs the entrypoint and answers on its own channel.
        AppForeground.activityAlive = false
        AppForeground.activityResumed = false
        call("runNow")
        startService()
        // With no activity, a headless engine is started on the overnight_sync.dart entrypoint,
        // and its reply comes on that engine's own executor.
        assertEquals("package:iptv_client/background/overnight_sync.dart overnightSyncMain", dart.entrypoint)
        call("skipped", mapOf("reason" to "no providers"), engines.last().dartExecutor)
        idle()
        assertEquals("skipped no providers manual ", lastRun())

        // Dart never finishes: the hard stop aborts it at 15 minutes.
        call("runNow")
        startService()
        // Fifteen minutes of looper time with no answer from Dart sends abort with null arguments
        // and records a timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15))
        assertEquals("abort null", dart.calls.last())
        assertEquals("timeout hard stop at 15 min manual ", lastRun())
    }

    @Test
    fun alarm() {
        AppForeground.activityAlive = false
        AppForeground.activityResumed = false
        // schedule needs no arguments here.
        call("schedule")
        alarms.fireAlarm(alarms.peekNextScheduledAlarm())
        startService()
        call("done", mapOf("summary" to "{}"), engines.last().dartExecutor)
        idle()
        // A run started by the alarm records trigger "alarm".
        assertEquals("done  alarm {}", lastRun())
        // The next run is armed.
        assertEquals(prefs.getLong(OvernightSyncScheduler.KEY_NEXT_AT, 0), alarms.peekNextScheduledAlarm()!!.triggerAtTime)

        // The app opened mid-run (MainActivity's onResume) ends the run.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm())
        startService()
        // A resume during the run ends it as skipped.
        OvernightSyncService.onActivityResumedStatic()
        assertEquals("skipped app opened mid-run alarm ", lastRun())

        // With the app in front an alarm run is skipped.
        AppForeground.activityAlive = true
        AppForeground.activityResumed = true
        alarms.fireAlarm(alarms.peekNextScheduledAlarm())
        startService()
        assertEquals("skipped app open alarm ", lastRun())
        // After the skipped run exactly one alarm is pending, so the next run is armed once, not
        // twice.
        assertEquals(1, alarms.scheduledAlarms.size)
    }
}
