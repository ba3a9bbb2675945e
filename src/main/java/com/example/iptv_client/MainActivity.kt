/*
 * Hosts the Flutter UI and connects it to Android through several method channels.
 * configureFlutterEngine registers all of them: installer, platform queries, deep links, recorder,
 * scheduler, buffer, overnight sync and storage. It also adds a media plugin. The lifecycle
 * callbacks keep the AppForeground flags current, request native event log flushes and feed
 * ExitDiagnostics. A deep link on an intent is stripped and held in pendingDeepLink, where Dart
 * can pull it with takeDeepLink or have it pushed by onNewIntent. The storage channel and the SAF
 * tree picker share one StorageChannelHandler, and picker results return through onActivityResult
 * on that same channel, which must already be set up by configureFlutterEngine.
 */
package com.example.iptv_client

import android.app.ActivityManager
import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.DocumentsContract
import android.provider.Settings
import android.util.Log
import android.view.WindowInsets
import androidx.core.content.FileProvider
import com.example.iptv_client.overnight.AppForeground
import com.example.iptv_client.overnight.OvernightChannel
import com.example.iptv_client.overnight.OvernightSyncScheduler
import com.example.iptv_client.overnight.OvernightSyncService
import com.example.iptv_client.storage.PipeBridge
import com.example.iptv_client.storage.SafPickerLauncher
import com.example.iptv_client.storage.StorageChannelHandler
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.android.FlutterActivityLaunchConfigs
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterShellArgs
import io.flutter.plugin.common.MethodChannel
import java.io.File

class MainActivity: FlutterActivity() {
    /**
     * A channel name only connects if the Dart side opens a channel with exactly the same string.
     */
    private val INSTALLER_CHANNEL = "com.tivra.app/installer"

    private val PLATFORM_CHANNEL = "com.tivra.app/platform"

    private val STORAGE_CHANNEL = "com.tivra.app/storage"
    private val BUFFER_CHANNEL = "com.tivra.app/buffer"
    /**
     * Lazy, so PipeBridge.get runs on first use, which is when configureFlutterEngine builds the
     * storage handler; it is given the application context rather than the activity.
     */
    private val pipeBridge: PipeBridge by lazy { PipeBridge.get(applicationContext) }
    /**
     * Assigned in configureFlutterEngine; onActivityResult reads it, so a picker result arriving
     * before that would throw UninitializedPropertyAccessException.
     */
    private lateinit var storageChannel: MethodChannel
    // Kept so the storage channel and the SAF picker result share one handler.
    private lateinit var storageHandler: StorageChannelHandler
    /**
     * onActivityResult handles only results carrying this code; other request codes go to super
     * alone.
     */
    private val SAF_PICKER_REQUEST_CODE = 4046

    /**
     * A transparent background lets views placed behind the Flutter surface be seen through it.
     */
    override fun getBackgroundMode(): FlutterActivityLaunchConfigs.BackgroundMode =
        FlutterActivityLaunchConfigs.BackgroundMode.transparent

    // Renderer policy is applied through the engine's shell arguments.
    override fun getFlutterShellArgs(): FlutterShellArgs {
        // The defaults from super come first and the policy arguments are appended after them.
        val shellArgs = super.getFlutterShellArgs()
        for (arg in RendererPolicy.shellArgs()) {
            shellArgs.add(arg)
        }
        return shellArgs
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppForeground.activityAlive = true
        // Remember a deep link that is already on the launch intent; Dart
        // pulls it through the deeplink channel.
        pendingDeepLink = takeLinkExtra(intent)
        // Called on both create and resume, so the service hears about the activity on each return
        // to the foreground.
        OvernightSyncService.onActivityResumedStatic()
        // Re-arm the overnight schedule at launch; a failure is only logged.
        try {
            // "launch" is passed as the arming reason. Throwable is caught so a scheduler failure
            // cannot abort onCreate.
            OvernightSyncScheduler(this).arm("launch")
        } catch (e: Throwable) {
            Log.w("TivraOvernight", "arm at launch failed: ${e.javaClass.simpleName}: ${e.message}")
        }
    }

    override fun onResume() {
        super.onResume()
        // activityAlive is set again here because cleanUpFlutterEngine can clear it without the
        // activity finishing.
        AppForeground.activityAlive = true
        AppForeground.activityResumed = true
        OvernightSyncService.onActivityResumedStatic()
    }

    override fun onPause() {
        // A flush is requested on both pause and stop, so logged events are written out before the
        // process may be killed in the background.
        AppForeground.activityResumed = false
        NativeEventLog.requestFlush()
        super.onPause()
    }

    override fun onStop() {
        NativeEventLog.requestFlush()
        super.onStop()
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // Also records whether the activity was in the foreground when the trim level arrived.
        ExitDiagnostics.noteTrim(applicationContext, level, AppForeground.activityResumed)
    }

    override fun onDestroy() {
        AppForeground.activityResumed = false
        // A destroy that is not finishing, such as a configuration change, recreates the activity,
        // so the alive flag is kept.
        if (isFinishing) AppForeground.activityAlive = false
        // Destroys caused by configuration changes are not recorded as activity exits.
        if (!isChangingConfigurations) {
            ExitDiagnostics.markActivityDestroyed(applicationContext, isFinishing)
        }
        super.onDestroy()
    }

    // Video textures are released before the engine is detached.
    override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {
        // The first lambda releases the textures and the second does the engine cleanup.
        VideoTextureTeardown.beforeEngineGoes(
            { VideoTextureTeardown.releaseAll(flutterEngine) },
            {
                // Drop the main-engine overnight channel before the engine goes.
                OvernightChannel.mainEngineChannel?.setMethodCallHandler(null)
                OvernightChannel.mainEngineChannel = null
                // Cleared here even when onDestroy kept the flag because the activity was not
                // finishing.
                AppForeground.activityAlive = false
                super.cleanUpFlutterEngine(flutterEngine)
            },
        )
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Runs after onCreate has finished, so the activity's view hierarchy already exists when
        // the underlay is installed.
        TivraVideoUnderlay.install(this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Later reads of intent, such as the platform channel's takeReviewPreviewExtra, then see
        // this new intent.
        setIntent(intent)
        val link = takeLinkExtra(intent)
        if (link != null) {
            pendingDeepLink = link
            // Push the link to Dart; it stays pending until Dart acknowledges it.
            deepLinkChannel?.invokeMethod("deepLinkReceived", link, object : MethodChannel.Result {
                override fun success(result: Any?) {
                    // Clears the link only if it is still the same one. A newer link that arrived
                    // before this acknowledgement stays pending, and on error or notImplemented
                    // the link stays pending for takeDeepLink.
                    if (pendingDeepLink == link) {
                        pendingDeepLink = null
                    }
                }

                override fun error(code: String, message: String?, details: Any?) {}

                override fun notImplemented() {}
            })
        }
        // The review preview request is pushed here; at launch, Dart pulls it instead through the
        // platform channel's takeReviewPreviewExtra.
        if (takeReviewPreviewExtra(intent)) {
            platformChannel?.invokeMethod("reviewPreviewRequested", null)
        }
    }

    /**
     * Holds at most one link; a newer link overwrites an unacknowledged older one.
     */
    private var pendingDeepLink: String? = null
    /**
     * Both channels stay null until configureFlutterEngine runs, so calls made before then are
     * skipped by the ?. operator.
     */
    private var platformChannel: MethodChannel? = null
    private var deepLinkChannel: MethodChannel? = null
    private fun takeLinkExtra(i: Intent?): String? {
        if (i == null) return null
        val link = i.getStringExtra(DEEP_LINK_EXTRA)
        if (link != null && link.startsWith("stremio:")) {
            i.removeExtra(DEEP_LINK_EXTRA)
            return link
        }
        return null
    }

    // A launch with this extra asks Dart to open the review preview.
    private val REVIEW_PREVIEW_EXTRA = "tivra_review_preview"

    private fun takeReviewPreviewExtra(i: Intent?): Boolean {
        // Consumes the flag, so a second call on the same intent returns false.
        if (i == null || !i.getBooleanExtra(REVIEW_PREVIEW_EXTRA, false)) return false
        i.removeExtra(REVIEW_PREVIEW_EXTRA)
        return true
    }

    /**
     * True only if the store package is installed and enabled; a missing package throws
     * NameNotFoundException, which is caught and yields false.
     */
    private fun isPlayStorePresent(): Boolean = try {
        packageManager.getApplicationInfo("com.android.vending", 0).enabled
    } catch (e: Exception) { false }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, INSTALLER_CHANNEL).setMethodCallHandler { call, result ->
            if (call.method == "installApk") {
                val filePath = call.argument<String>("filePath")
                if (filePath != null) {
                    installApk(filePath)
                    // true means the install screen was started, not that installation finished.
                    result.success(true)
                } else {
                    result.error("INVALID_PATH", "File path is null", null)
                }
            } else {
                result.notImplemented()
            }
        }

        platformChannel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger, PLATFORM_CHANNEL
        ).also { ch -> ch.setMethodCallHandler { call, result ->
            when (call.method) {
                "exitInfo" -> {
                    // Dart may omit max, in which case 3 is used.
                    val max = call.argument<Int>("max") ?: 3
                    result.success(
                        ExitDiagnostics.exitInfo(applicationContext, max),
                    )
                }
                "deviceDiagnostics" -> result.success(
                    ExitDiagnostics.deviceDiagnostics(applicationContext),
                )
                "memorySnapshot" -> result.success(
                    ExitDiagnostics.memorySnapshot(applicationContext),
                )
                "isAndroidTv" -> result.success(isAndroidTv())
                "isPlayStorePresent" -> result.success(isPlayStorePresent())
                "isFireTv" -> result.success(isFireTv())
                "takeReviewPreviewExtra" -> result.success(takeReviewPreviewExtra(intent))
                "defaultInputMethod" -> result.success(
                    mapOf("id" to defaultInputMethodId()),
                )
                "isImeVisible" -> result.success(imeVisible())
                "openYouTube" -> result.success(openYouTube(call.argument<String>("id") ?: ""))
                "deviceMemory" -> result.success(deviceMemory())
                // Reports the renderer decision and its reason.
                "renderer" -> {
                    // r.logLine is exposed to Dart under the key "line".
                    val r = RendererPolicy.current
                    result.success(
                        mapOf("impeller" to r.impeller, "reason" to r.reason, "line" to r.logLine),
                    )
                }
                else -> result.notImplemented()
            }
        } }

        deepLinkChannel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger, "com.tivra.app/deeplink"
        ).also { ch -> ch.setMethodCallHandler { call, result ->
            when (call.method) {
                // Hands the pending link to Dart once and clears it.
                "takeDeepLink" -> {
                    // Reading clears the link, so a second call returns null until a new link
                    // arrives.
                    val link = pendingDeepLink
                    pendingDeepLink = null
                    result.success(link)
                }
                else -> result.notImplemented()
            }
        } }

        // The recorder, scheduler and buffer handlers each get the application context, not the
        // activity.
        flutterEngine.dartExecutor.binaryMessenger.let { messenger ->
            MethodChannel(
                messenger,
                "com.tivra.app/recorder",
            ).setMethodCallHandler(
                RecorderChannelHandler(applicationContext),
            )
        }

        flutterEngine.dartExecutor.binaryMessenger.let { messenger ->
            MethodChannel(
                messenger,
                "com.tivra.app/scheduler"
            ).setMethodCallHandler(
                SchedulerChannelHandler(applicationContext)
            )
        }

        flutterEngine.dartExecutor.binaryMessenger.let { messenger ->
            MethodChannel(
                messenger,
                BUFFER_CHANNEL
            ).setMethodCallHandler(
                BufferChannelHandler(applicationContext)
            )
        }

        // Overnight sync channel for the main engine; also kept as the
        // companion's main-engine reference until the engine is cleaned up.
        val overnightChannel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "tivra/overnight_sync",
        )
        // The same channel is also stored in the companion field so cleanUpFlutterEngine can
        // detach its handler.
        overnightChannel.setMethodCallHandler(OvernightChannel(this, null))
        OvernightChannel.mainEngineChannel = overnightChannel

        SchedulerNotifications.ensureChannel(applicationContext)

        // Sweep orphaned buffer directories off the main thread.
        Thread({
            // Throwable is caught so a sweep failure only logs. As a daemon thread, it does not
            // keep the process alive.
            try {
                RecordingForegroundService.sweepOrphanedBufferDirs(applicationContext)
            } catch (t: Throwable) {
                Log.w("TivraMainActivity", "sweepOrphanedBufferDirs threw: ${t.message}")
            }
        }, "TivraBufferSweep").apply {
            isDaemon = true
            start()
        }

        storageChannel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger, STORAGE_CHANNEL
        )
        // Returns true once the picker activity has started, with the chosen tree arriving later
        // in onActivityResult. Returns false if starting it threw, for example when no app handles
        // ACTION_OPEN_DOCUMENT_TREE.
        val pickerLauncher = object : SafPickerLauncher {
            override fun launch(initialUri: String?): Boolean {
                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).apply {
                    // The persistable grant lets the handler keep access to the chosen tree after
                    // a restart.
                    addFlags(
                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                            or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                            or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                    )
                    // Start the picker at the given location when supported.
                    if (initialUri != null && Build.VERSION.SDK_INT
                        >= Build.VERSION_CODES.O
                    ) {
                        // EXTRA_INITIAL_URI exists only from API 26, which is why the version
                        // check guards it.
                        putExtra(
                            DocumentsContract.EXTRA_INITIAL_URI,
                            Uri.parse(initialUri),
                        )
                    }
                }
                return try {
                    startActivityForResult(intent, SAF_PICKER_REQUEST_CODE)
                    true
                } catch (t: Throwable) {
                    Log.w(
                        "TivraMainActivity",
                        "ACTION_OPEN_DOCUMENT_TREE failed: ${t.message}",
                    )
                    false
                }
            }
        }
        storageHandler = StorageChannelHandler(
            applicationContext,
            pipeBridge,
            pickerLauncher,
        )
        // The handler gets the channel before it starts receiving calls.
        storageHandler.setChannel(storageChannel)
        // The handler is attached last, after setChannel, so it never handles a call without its
        // channel.
        storageChannel.setMethodCallHandler(storageHandler)

        // Registers the plugin on this engine only.
        flutterEngine.plugins.add(TivraMedia3Plugin())
    }

    private fun installApk(filePath: String) {
        // getUriForFile throws IllegalArgumentException unless the "<packageName>.fileprovider"
        // authority is declared and the file lies in a path that provider exposes.
        val file = File(filePath)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            // The read grant added below lets the package installer open the content URI.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
            setDataAndType(
                FileProvider.getUriForFile(this@MainActivity, "${packageName}.fileprovider", file),
                "application/vnd.android.package-archive"
            )
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        startActivity(intent)
    }

    private fun isAndroidTv(): Boolean {
        val uiModeManager = getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        // True only when the UI mode type is television.
        return uiModeManager.currentModeType == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION
    }

    /** Fire TV is detected by the device manufacturer. */
    private fun isFireTv(): Boolean =
        Build.MANUFACTURER.equals("Amazon", ignoreCase = true)

    private fun defaultInputMethodId(): String? = try {
        // The setting can be null, which reaches Dart as a null "id".
        Settings.Secure.getString(contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD)
    } catch (_: Exception) {
        null
    }

    /** Whether the software keyboard is visible.
     *  API 30+; null means it can't be determined. */
    private fun imeVisible(): Boolean? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                // Any null in the window, decor view or insets chain also yields null.
                window?.decorView?.rootWindowInsets?.isVisible(
                    WindowInsets.Type.ime()
                )
            } catch (_: Exception) { null }
        } else null

    /** Hands a video off to an installed YouTube app. The id must be
     *  6 to 20 characters of letters, digits, '_' or '-'. */
    private fun openYouTube(id: String): Boolean {
        // For example, "abc_12-XYZ" (10 characters) passes, while "abc" (too short) and ids with
        // spaces fail. A missing id arrives as "" and fails too.
        if (!id.matches(Regex("^[A-Za-z0-9_-]{6,20}\$"))) return false
        // TV packages are tried first.
        val packages = listOf(
            "com.google.android.youtube.tv",
            "com.amazon.firetv.youtube",
            "com.google.android.youtube",
        )
        // The first package that resolves the intent wins. If starting it throws, false is
        // returned without trying the remaining packages.
        for (pkg in packages) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:$id"))
                .setPackage(pkg)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Only start a package that can resolve the intent.
            if (intent.resolveActivity(packageManager) != null) {
                return try { startActivity(intent); true } catch (_: Exception) { false }
            }
        }
        return false
    }

    private fun deviceMemory(): Map<String, Any?> {
        val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // totalMem is in bytes and divided by 1024 * 1024, so 2147483648 bytes becomes 2048.
        val memInfo = ActivityManager.MemoryInfo().also(am::getMemoryInfo)
        return mapOf(
            "totalMb" to (memInfo.totalMem / (1024 * 1024)).toInt(),
            "lowRam" to am.isLowRamDevice,
            "marker" to "tivra.deviceMemory.v1",
        )
    }

    override fun onBackPressed() {
        // On a TV, the press is dropped here and super's back handling never runs.
        if (isAndroidTv()) {
            return
        }
        super.onBackPressed()
    }

    // Reports the SAF tree picker outcome to Dart.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == SAF_PICKER_REQUEST_CODE) {
            // Both RESULT_OK and a non-null tree URI are required for a success report.
            if (resultCode == android.app.Activity.RESULT_OK && data?.data != null) {
                val uri = data.data!!
                // The display name is the URI's own text, with "USB drive" used only when
                // dataString is null.
                val displayName = data.dataString ?: "USB drive"
                storageChannel.invokeMethod("safPickerResult", mapOf(
                    "uriString" to uri.toString(),
                    "displayName" to displayName,
                ))
            } else {
                // Cancellation and a missing URI are both reported as cancelled.
                storageChannel.invokeMethod("safPickerResult", mapOf(
                    "uriString" to null,
                    "displayName" to null,
                    "cancelled" to true,
                ))
            }
        }
    }

    companion object {
        // Intent extra carrying a deep link.
        const val DEEP_LINK_EXTRA = "tivra_deep_link"
    }
}
