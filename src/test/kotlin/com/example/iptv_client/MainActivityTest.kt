/*
 * Robolectric tests of the app shell: MainActivity is launched through ActivityController, and the
 * engine's Dart side is replaced with a recorder that logs every engine-to-Dart call and answers
 * it with a reply the test can swap. Helpers call a channel as Dart would and idle the main looper
 * until it replies, switch the UI mode to television, and register a package that handles a view
 * scheme. The tests check the registered channel set, the crash handler, the APK installer intent,
 * the platform queries, one-shot deep links and review-preview extras, the package-replaced kill,
 * back handling on TV, and results from the SAF picker.
 */
package com.example.iptv_client

import android.app.Activity
import android.app.UiModeManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.res.Configuration
import android.os.Looper
import android.os.Process
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowProcess
import java.io.File

/** The app shell as Robolectric starts it: TivraApplication, then MainActivity and its channels. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Each entry is "method arguments" for a call the activity made to Dart, in arrival order.
     */
    private val toDart = mutableListOf<String>()
    /**
     * Tests swap this to make Dart refuse a push, as the deep-link test does with a BUSY error.
     */
    private var dartAnswer: (MethodChannel.Result) -> Unit = { it.success(null) }

    private fun launch(intent: Intent? = null): ActivityController<MainActivity> {
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        // The hook is installed only after setup(), so calls sent to Dart while the activity
        // starts up are not recorded.
        controller.get().getFlutterEngine()!!.dartExecutor.dart = object : BinaryMessenger.DartSide {
            override fun onInvoke(channel: String, method: String, arguments: Any?, result: MethodChannel.Result?) {
                toDart.add("$method $arguments")
                // Calls that expect no reply pass a null result and get no answer.
                result?.let(dartAnswer)
            }
            override fun onEvent(channel: String, event: Any?) {}
            override fun onEventError(channel: String, code: String, message: String?, details: Any?) {}
            override fun onEndOfStream(channel: String) {}
        }
        return controller
    }

    private fun MainActivity.call(channel: String, method: String, args: Any? = null): Any? {
        // The sentinel stays visible as the reply when a handler never answers within one idle of
        // the main looper.
        var reply: Any? = "no reply"
        getFlutterEngine()!!.dartExecutor.call(channel, method, args, object : MethodChannel.Result {
            override fun success(result: Any?) { reply = result }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = errorCode }
            override fun notImplemented() { reply = "notImplemented" }
        })
        // Handlers may answer from work posted to the main looper, so it is drained before the
        // reply is read.
        shadowOf(Looper.getMainLooper()).idle()
        return reply
    }

    /**
     * The platform channel's isAndroidTv and the activity's back handling read the mode type set
     * through the shadow UiModeManager.
     */
    private fun MainActivity.tv(on: Boolean) = shadowOf(getSystemService(UiModeManager::class.java))
        .setCurrentModeType(if (on) Configuration.UI_MODE_TYPE_TELEVISION else Configuration.UI_MODE_TYPE_NORMAL)

    private fun MainActivity.install(pkg: String) {
        val pm = shadowOf(packageManager)
        pm.installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = ApplicationInfo().apply { packageName = pkg; enabled = true } })
        val component = ComponentName(pkg, "$pkg.Main")
        pm.addActivityIfNotPresent(component)
        // An ACTION_VIEW filter with the DEFAULT category and the vnd.youtube scheme lets an
        // implicit intent for that scheme resolve to the installed package.
        pm.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("vnd.youtube")
        })
    }

    @Test
    fun startsWithEveryChannelAndTheCrashHandlerWritesAndHandsOn() {
        val activity = launch().get()
        // Launching with no extras registers exactly these nine channels, no more and no fewer.
        assertEquals(
            setOf("com.tivra.app/buffer", "com.tivra.app/deeplink", "com.tivra.app/installer", "com.tivra.app/platform",
                "com.tivra.app/recorder", "com.tivra.app/scheduler", "com.tivra.app/storage", "tivra/media3_player",
                "tivra/overnight_sync"),
            activity.getFlutterEngine()!!.dartExecutor.channels(),
        )
        // One process, one application: an earlier test's application may hold the handler, so
        // this one installs it again for itself, on top of that one.
        ExitDiagnostics::class.java.getDeclaredField("handlerInstalled").apply { isAccessible = true }.setBoolean(ExitDiagnostics, false)
        ExitDiagnostics.installCrashHandler(activity.application)
        // The handler is expected to set android.fatal, so an old value is cleared to make sure
        // the check below sees this crash.
        System.clearProperty("android.fatal")
        // join waits for the thread to die, which means the uncaught handler has run before the
        // log is read.
        Thread({ throw IllegalStateException("boom") }, "crash-test").apply { start(); join() }
        assertTrue(File(activity.filesDir, "diagnostics/java_crash.log").readText().startsWith("uncaught at="))
        // The property holds the thread name, the exception class and the message, joined as
        // "crash-test: java.lang.IllegalStateException: boom".
        assertEquals("crash-test: java.lang.IllegalStateException: boom", System.getProperty("android.fatal"))
    }

    @Test
    fun installerOpensThePackageInstallerOnAContentUri() {
        val activity = launch().get()
        // update.apk is never created, and installApk still answers true.
        val apk = File(activity.filesDir, "update.apk")
        assertEquals(true, activity.call("com.tivra.app/installer", "installApk", mapOf("filePath" to apk.path)))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        // The file path is exposed through the app's FileProvider authority under files/, with
        // read permission granted to the installer.
        assertEquals("content://com.example.iptv_client.fileprovider/files/update.apk", started.dataString)
        assertEquals("application/vnd.android.package-archive", started.type)
        assertTrue(started.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // A call without filePath is refused with INVALID_PATH.
        assertEquals("INVALID_PATH", activity.call("com.tivra.app/installer", "installApk", emptyMap<String, Any>()))
    }

    @Test
    fun platformChannelAnswersAndReviewPreviewIsOneShot() {
        val controller = launch(Intent().putExtra("tivra_review_preview", true))
        val activity = controller.get()
        val platform = "com.tivra.app/platform"
        assertEquals(true, activity.call(platform, "takeReviewPreviewExtra"))
        // The extra from the launch intent is handed out only once.
        assertEquals(false, activity.call(platform, "takeReviewPreviewExtra"))
        controller.newIntent(Intent().putExtra("tivra_review_preview", true))
        // An extra that arrives on a new intent is pushed to Dart as reviewPreviewRequested with
        // null arguments, not stored, so the take that follows still answers false.
        assertEquals(listOf("reviewPreviewRequested null"), toDart)
        assertEquals(false, activity.call(platform, "takeReviewPreviewExtra"))

        assertEquals(false, activity.call(platform, "isAndroidTv"))
        activity.tv(true)
        assertEquals(true, activity.call(platform, "isAndroidTv"))
        // Robolectric installs no Play Store package, so the check answers false.
        assertEquals(false, activity.call(platform, "isPlayStorePresent"))
        assertEquals("tivra.deviceMemory.v1", (activity.call(platform, "deviceMemory") as Map<*, *>)["marker"])
        assertEquals(false, (activity.call(platform, "renderer") as Map<*, *>)["impeller"])
        assertEquals(true, (activity.call(platform, "exitInfo", mapOf("max" to 2)) as Map<*, *>)["supported"])

        // Before the package is installed nothing handles the intent, so the call answers false.
        assertEquals(false, activity.call(platform, "openYouTube", mapOf("id" to "dQw4w9WgXcQ")))
        activity.install("com.google.android.youtube")
        // An id containing a slash is refused even when the app is present.
        assertEquals(false, activity.call(platform, "openYouTube", mapOf("id" to "a/b")))
        assertEquals(true, activity.call(platform, "openYouTube", mapOf("id" to "dQw4w9WgXcQ")))
        val started = shadowOf(activity).nextStartedActivity
        // The started intent carries the id in the scheme's URI and names the installed package
        // explicitly.
        assertEquals("vnd.youtube:dQw4w9WgXcQ" to "com.google.android.youtube", started.dataString to started.`package`)
    }

    @Test
    fun deepLinksAreTakenOnceAndPushedUntilDartAcknowledges() {
        val controller = launch(Intent().putExtra(MainActivity.DEEP_LINK_EXTRA, "stremio:///detail/a"))
        val activity = controller.get()
        val deeplink = "com.tivra.app/deeplink"
        assertEquals("stremio:///detail/a", activity.call(deeplink, "takeDeepLink"))
        // A link is handed out once, and the next take answers null.
        assertEquals(null, activity.call(deeplink, "takeDeepLink"))

        controller.newIntent(Intent().putExtra(MainActivity.DEEP_LINK_EXTRA, "https://example.invalid/x"))
        // The https link is not pushed to Dart.
        assertTrue(toDart.isEmpty())
        dartAnswer = { it.error("BUSY", null, null) }
        controller.newIntent(Intent().putExtra(MainActivity.DEEP_LINK_EXTRA, "stremio:///detail/b"))
        // The app links are pushed to Dart as deepLinkReceived.
        assertEquals(listOf("deepLinkReceived stremio:///detail/b"), toDart)
        // Dart answered with an error, so the pushed link stays pending and takeDeepLink still
        // returns it.
        assertEquals("stremio:///detail/b", activity.call(deeplink, "takeDeepLink"))
        dartAnswer = { it.success(null) }
        controller.newIntent(Intent().putExtra(MainActivity.DEEP_LINK_EXTRA, "stremio:///detail/c"))
        // Dart accepted the push, so nothing remains to take.
        assertEquals(null, activity.call(deeplink, "takeDeepLink"))
    }

    @Test
    fun packageReplacedKillsTheProcessAndBackIsConsumedOnTv() {
        val activity = launch().get()
        // The broadcast is addressed to the app's own package, and idling delivers it to the
        // receiver registered by the shell.
        activity.application.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(activity.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))

        activity.tv(true)
        @Suppress("DEPRECATION") activity.onBackPressed()
        // On TV, back is consumed and the activity keeps running. Off TV, the same call finishes
        // it.
        assertFalse(activity.isFinishing)
        activity.tv(false)
        @Suppress("DEPRECATION") activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun safPickerOutcomeIsSentToDartPickedAndCancelled() {
        val activity = launch().get()
        val tree = "content://com.android.externalstorage.documents/tree/ABCD-1234%3A"
        // The first pass answers the picker with a tree URI, and the second cancels it with no
        // data.
        for (picked in listOf(Intent().setData(android.net.Uri.parse(tree)), null)) {
            assertEquals(mapOf("launched" to true), activity.call("com.tivra.app/storage", "openSafPicker", mapOf("volumeUuid" to "ABCD-1234")))
            // The picker request is read back from the shadow and answered with RESULT_OK or
            // RESULT_CANCELED to simulate the user's choice.
            val request = shadowOf(activity).nextStartedActivityForResult.intent
            shadowOf(activity).receiveResult(request, if (picked != null) Activity.RESULT_OK else Activity.RESULT_CANCELED, picked)
        }
        // A picked tree is reported with its URI as the display name as well. A cancel sends null
        // fields plus cancelled=true. Only safPicker entries are compared, because other calls to
        // Dart may be recorded too.
        assertEquals(listOf("safPickerResult {uriString=$tree, displayName=$tree}",
            "safPickerResult {uriString=null, displayName=null, cancelled=true}"), toDart.filter { it.startsWith("safPicker") })
    }
}
