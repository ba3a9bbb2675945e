/*
 * The start: a console program that plays the Dart side (no Dart runs here). It boots the app under
 * Robolectric (SDK 35, the project's manifest and resources) as Android starts it: the manifest's
 * application, then MainActivity created, post-created and resumed. Then it reads lines from a file
 * or the keyboard and prints what comes back:
 *   CHANNEL METHOD {json}        a method call on the main engine (@N CHANNEL … for engine N)
 *   wait MS                      lets MS of time pass (main looper clock and real time)
 *   intent {extras}              a new intent to MainActivity
 *   view TYPE {args}             a platform view from its registered factory, shown on screen
 *   key NAME                     a key (KEYCODE_NAME) to the window on top (a dialog's, else the top activity's)
 *   screenshot FILE.png          the screen drawn to a PNG
 *   broadcast ACTION             a broadcast to this app's receivers
 *   device tv|phone|usb|drive|internal   the device's UI mode, or a USB stick (volume ABCD-1234)
 *                                plugged in, a drive (5678-ABCD) only the documents provider reaches
 *                                (no raw path), or the internal storage (primary volume, no uuid)
 *   fetch URL [RANGE]            an HTTP GET, as the Dart side's player makes it (Range: bytes=RANGE);
 *                                a relative URL is resolved against $URL
 *   install PACKAGE              another app installed (one activity that views any data)
 *   prefs {json}                 Flutter's shared preferences set ("flutter."-prefixed)
 *   crash [MESSAGE]              an uncaught exception on a new thread (the session then ends)
 *   provider refuse-tokens|accept-tokens   the Stalker portal refuses (or accepts) every token
 *   provider stall|resume        the provider's live streams stop sending (or send again)
 * An optional first line `launch {extras}` puts extras on the launch intent. `$PROVIDER` (the IPTV
 * provider stand-in this start runs), `$SMB` (the Samba stand-in, started on first use), `$FILES`
 * and `$CACHE` (the app's folders), `$URL` (the last http URL a reply held), `$MINUTE` (the local
 * time of day in minutes after midnight; `$MINUTE+N` N minutes later) and `$NOW` (`$NOW+MS`,
 * `$NOW-MS`: the app's clock in epoch ms) are replaced in every line.
 * Calls the app makes to Dart, event-channel events, toasts shown and notifications posted or
 * cancelled are printed as they come. It also plays Android's part for what Robolectric only records
 * (see AndroidPart), a relaunch of MainActivity after the app killed its process too; as on a
 * device, the app's content providers are created before the application. Lines without `@N` go to
 * the main engine: a relaunched MainActivity's, once it has come up.
 */
package stubs

import android.app.Activity
import android.app.UiModeManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.res.Configuration
import android.os.Process
import android.os.SystemClock
import androidx.test.platform.app.InstrumentationRegistry
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.UserHandle
import android.os.storage.StorageManager
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.bytecode.Sandbox
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.StorageVolumeBuilder
import org.robolectric.util.ReflectionHelpers
import org.junit.runners.model.FrameworkMethod
import java.lang.reflect.Method
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.time.Duration
import kotlin.system.exitProcess

fun main(args: Array<String>) {
    args.firstOrNull()?.let { System.setProperty("start.input", it) }
    // Screenshots draw text and shapes for real where Robolectric's native graphics serve this machine.
    val arch = System.getProperty("os.arch").let { if (it == "amd64") "x86_64" else it }
    if (Start::class.java.classLoader.getResource("native/linux/$arch/librobolectric-nativeruntime.so") != null) {
        System.setProperty("robolectric.graphicsMode", "NATIVE")
    }
    AndroidRuntime.install()
    // The app's threads must reach the default handler, so none may run under a thread group that
    // keeps uncaught exceptions to itself (as exec:java's does): the session runs in the top group.
    var group = Thread.currentThread().threadGroup
    while (group.parent != null) group = group.parent
    var ok = false
    Thread(group, {
        val result = JUnitCore.runClasses(Start::class.java)
        result.failures.forEach { System.err.println(it.trace) }
        ok = result.wasSuccessful()
    }, "start").apply { start(); join() }
    exitProcess(if (ok) 0 else 1)
}

/** Robolectric as Android starts an app: the manifest's content providers before Application.onCreate. */
class StartRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        val environment = (sandbox as AndroidSandbox).testEnvironment
        environment.javaClass.getMethod("setInstallContentProviders", Boolean::class.javaPrimitiveType).invoke(environment, true)
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }
}

// WorkManager reads the device's clock (the main looper's), so that its delays, a 15-minute period
// too, fall due as `wait` lets time pass. Notifications are reported as the app posts them.
@Config(instrumentedPackages = ["androidx.work."], shadows = [NotificationsShadow::class])
@RunWith(StartRunner::class)
class Start {
    private val engines = mutableListOf<FlutterEngine>()
    private lateinit var main: ActivityController<out Activity>
    private lateinit var android: AndroidPart
    /** The main engine's index in [engines]: a relaunched MainActivity's engine is the next one made. */
    private var mainEngine = 0

    private val provider = ProviderServer().start()
    private var smb: String? = null
    private var lastUrl: String? = null

    @Test
    fun run() {
        FlutterEngine.created = { engine -> attach(engine) }
        Host.install()
        ExternalStorageDocuments.install()
        val path = System.getProperty("start.input")
        val reader = if (path != null) File(path).bufferedReader() else BufferedReader(InputStreamReader(System.`in`))
        val lines = reader.lineSequence().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.iterator()
        var first = if (lines.hasNext()) lines.next() else null
        // An optional first line `launch {extras}` puts extras on the launch intent.
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        if (first?.startsWith("launch") == true) {
            println("> $first")
            extras(launch, first.substringAfter("launch").trim())
            first = if (lines.hasNext()) lines.next() else null
        }
        val activityClass = Class.forName("com.example.iptv_client.MainActivity").asSubclass(Activity::class.java)
        main = Robolectric.buildActivity(activityClass, launch).setup()
        android = AndroidPart(main.get(), ::relaunch)
        settle()
        println("started: ${main.get().application.javaClass.name}, ${activityClass.simpleName} resumed")
        println("channels: ${engines[mainEngine].dartExecutor.channels().joinToString(", ")}")
        println("provider: ${provider.baseUrl} (user ${provider.user}, password ${provider.pass}) as \$PROVIDER")
        for (raw in sequenceOf(first).filterNotNull() + lines.asSequence()) {
            val line = expand(raw)
            println("> $line")
            try {
                command(line)
            } catch (t: Throwable) {
                println("failed: ${t.javaClass.simpleName}: ${t.message}")
            }
            if (died()) break
        }
        provider.close()
    }

    /** `$PROVIDER`, `$SMB`, `$FILES`, `$CACHE`, `$URL`, `$MINUTE` and `$NOW` as the Dart side would know them. */
    private fun expand(line: String): String {
        val app = main.get().application
        val minute = java.time.LocalTime.now().let { it.hour * 60 + it.minute }
        val now = System.currentTimeMillis()
        var out = line.replace("\$PROVIDER", provider.baseUrl)
            .replace("\$FILES", app.filesDir.path).replace("\$CACHE", app.cacheDir.path).replace("\$URL", lastUrl ?: "")
            .replace(Regex("\\\$MINUTE(\\+(\\d+))?")) { ((minute + (it.groupValues[2].toIntOrNull() ?: 0)) % 1440).toString() }
            .replace(Regex("\\\$NOW([+-]\\d+)?")) { (now + (it.groupValues[1].toLongOrNull() ?: 0)).toString() }
        if ("\$SMB" in out) {
            val server = smb ?: ProcessBuilder("stubs/samba/start.sh", "target/samba").redirectErrorStream(true)
                .start().inputStream.bufferedReader().readText().trim().lines().last().also { smb = it }
            out = out.replace("\$SMB", server)
        }
        return out
    }

    /**
     * MainActivity started by [intent] after the app's process was killed: the old process's engines
     * go (their Dart side and channel handlers), and MainActivity comes up anew on a fresh main engine.
     */
    private fun relaunch(intent: Intent): Activity {
        for (e in engines) {
            e.dartExecutor.dart = null
            e.dartExecutor.channels().forEach { e.dartExecutor.setMethodCallHandler(it, null) }
            e.dartExecutor.eventChannels().forEach { e.dartExecutor.setStreamHandler(it, null) }
        }
        mainEngine = engines.size
        mainGone = false
        main = Robolectric.buildActivity(main.get().javaClass, intent).setup()
        return main.get()
    }

    /** After an uncaught exception Android's handler has the process killed: the session ends. */
    private fun died(): Boolean {
        val fatal = System.getProperty("android.fatal") ?: return false
        val log = File(main.get().application.filesDir, "diagnostics/java_crash.log")
        println("Android: process died ($fatal)")
        println("diagnostics/java_crash.log: ${if (log.exists()) log.readLines().first() else "missing"}")
        return true
    }

    private fun extras(intent: Intent, json: String) {
        (parse(json.ifEmpty { "{}" }) as Map<*, *>).forEach { (k, v) ->
            when (v) {
                is Boolean -> intent.putExtra(k as String, v)
                is Int -> intent.putExtra(k as String, v)
                is Long -> intent.putExtra(k as String, v)
                else -> intent.putExtra(k as String, v?.toString())
            }
        }
    }

    /** Plays the Dart side of [engine]: prints what it sends, answers invokeMethod with success. */
    private fun attach(engine: FlutterEngine) {
        engines.add(engine)
        val tag = "@${engines.size}"
        engine.dartExecutor.dart = object : BinaryMessenger.DartSide {
            override fun onInvoke(channel: String, method: String, arguments: Any?, result: MethodChannel.Result?) {
                println("$tag to Dart: $channel $method ${json(arguments)}")
                result?.success(null)
            }

            override fun onEvent(channel: String, event: Any?) = println("$tag event $channel ${json(event)}")

            override fun onEventError(channel: String, code: String, message: String?, details: Any?) =
                println("$tag event error $channel $code $message")

            override fun onEndOfStream(channel: String) = println("$tag event end $channel")

            override fun onEntrypoint(library: String, function: String) =
                println("$tag entrypoint $library $function")
        }
    }

    private fun command(line: String) {
        val word = line.substringBefore(' ')
        val rest = line.substringAfter(' ', "").trim()
        when (word) {
            "wait" -> android.pass(rest.toLong())
            "intent" -> {
                val intent = Intent(main.get(), main.get().javaClass)
                extras(intent, rest)
                main.newIntent(intent)
                settle()
            }
            "prefs" -> {
                // As Flutter's shared_preferences stores them: "flutter."-prefixed, ints as longs.
                val edit = main.get().getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
                (parse(rest) as Map<*, *>).forEach { (k, v) ->
                    val key = "flutter.$k"
                    when (v) {
                        null -> edit.remove(key)
                        is Boolean -> edit.putBoolean(key, v)
                        is Int -> edit.putLong(key, v.toLong())
                        is Long -> edit.putLong(key, v)
                        else -> edit.putString(key, v.toString())
                    }
                }
                edit.commit()
                println("prefs set")
            }
            "provider" -> if (rest == "stall" || rest == "resume") {
                provider.stalled = rest == "stall"
                println("provider: live streams ${if (provider.stalled) "stalled" else "resumed"}")
            } else {
                provider.refuseTokens = rest == "refuse-tokens"
                println("provider: Stalker portal ${if (provider.refuseTokens) "refuses" else "accepts"} tokens")
            }
            "crash" -> {
                Thread({ throw IllegalStateException(rest.ifEmpty { "crash" }) }, "console-crash").apply { start(); join() }
                settle()
            }
            "view" -> {
                val type = rest.substringBefore(' ')
                val args = rest.substringAfter(' ', "").trim().ifEmpty { null }?.let(::parse)
                val factory = engines[mainEngine].platformViewRegistry.factories[type]
                    ?: return println("no factory for $type")
                val view = factory.create(main.get(), android.nextViewId++, args)
                main.get().addContentView(view.getView(), ViewGroup.LayoutParams(640, 360))
                settle()
                println("view $type shown")
            }
            "key" -> {
                val code = KeyEvent.keyCodeFromString("KEYCODE_$rest")
                val top = android.top()
                // To the window on top: a dialog's over the top activity, else the activity's.
                val window = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window ?: top.window
                // A key press leaves touch mode, as on a device (the window then focuses its default view).
                InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
                window.decorView.viewRootImpl?.touchModeChanged(false)
                idleMain()
                // An arrow nothing handles moves focus, as the window's input stage does.
                val direction = mapOf(KeyEvent.KEYCODE_DPAD_LEFT to View.FOCUS_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT to View.FOCUS_RIGHT,
                    KeyEvent.KEYCODE_DPAD_UP to View.FOCUS_UP, KeyEvent.KEYCODE_DPAD_DOWN to View.FOCUS_DOWN)[code]
                if (!window.decorView.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code)) && direction != null) {
                    window.currentFocus?.focusSearch(direction)?.requestFocus(direction)
                }
                window.decorView.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
                settle()
                println("key $rest to ${top.javaClass.simpleName}")
            }
            "screenshot" -> {
                val top = android.top()
                val view = top.window.decorView
                // The screen as drawn now (animations run on the drawing time), dialogs included,
                // where graphics are native; else the top activity alone.
                val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
                for (root in listOfNotNull(view, dialog?.window?.decorView)) {
                    ReflectionHelpers.setField(ReflectionHelpers.getField(root, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis())
                }
                val bitmap = InstrumentationRegistry.getInstrumentation().uiAutomation.takeScreenshot()
                    ?: Bitmap.createBitmap(maxOf(1, view.width), maxOf(1, view.height), Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
                File(rest).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("screenshot ${top.javaClass.simpleName} ${bitmap.width}x${bitmap.height} -> $rest")
            }
            "broadcast" -> {
                main.get().application.sendBroadcast(Intent(rest).setPackage(main.get().packageName))
                settle()
                if (ShadowProcess.wasKilled(Process.myPid())) println("Android: process ${Process.myPid()} killed")
            }
            "device" -> {
                if (rest == "usb" || rest == "drive") return usb(rest == "usb")
                if (rest == "internal") return internalStorage()
                val mode = if (rest == "tv") Configuration.UI_MODE_TYPE_TELEVISION else Configuration.UI_MODE_TYPE_NORMAL
                // A TV has no touch screen: its windows open out of touch mode.
                InstrumentationRegistry.getInstrumentation().setInTouchMode(rest != "tv")
                shadowOf(main.get().getSystemService(UiModeManager::class.java)).setCurrentModeType(mode)
                println("device $rest")
            }
            "install" -> {
                val pm = shadowOf(main.get().packageManager)
                pm.installPackage(PackageInfo().apply {
                    packageName = rest
                    applicationInfo = ApplicationInfo().apply { packageName = rest; enabled = true }
                })
                val activity = ComponentName(rest, "$rest.Main")
                pm.addActivityIfNotPresent(activity)
                pm.addIntentFilterForActivity(activity, IntentFilter(Intent.ACTION_VIEW).apply {
                    addCategory(Intent.CATEGORY_DEFAULT)
                    listOf("http", "https", "content", "file", "vnd.youtube").forEach(::addDataScheme)
                })
                println("installed $rest")
            }
            "fetch" -> {
                // A relative URL is resolved against $URL, as a player resolves a playlist's entries.
                val c = java.net.URL(lastUrl?.let { java.net.URL(it) }, rest.substringBefore(' ')).openConnection() as java.net.HttpURLConnection
                rest.substringAfter(' ', "").ifEmpty { null }?.let { c.setRequestProperty("Range", "bytes=$it") }
                val body = (if (c.responseCode < 400) c.inputStream else c.errorStream)?.use { it.readBytes() } ?: ByteArray(0)
                println("HTTP ${c.responseCode} ${c.getHeaderField("Content-Range") ?: ""} ${body.size} bytes".replace("  ", " "))
            }
            else -> call(line)
        }
    }

    /**
     * A USB stick (volume ABCD-1234, a folder under target/) mounted and served by the documents
     * provider; with [raw] false a drive (5678-ABCD) that only the documents provider reaches.
     */
    private fun usb(raw: Boolean) {
        val uuid = if (raw) "ABCD-1234" else "5678-ABCD"
        val dir = File("target/usb/$uuid").absoluteFile.apply { deleteRecursively(); mkdirs() }
        ExternalStorageDocuments.volumes[uuid] = dir
        if (!raw) return println("device drive: volume $uuid at $dir, served by the documents provider only")
        shadowOf(main.get().getSystemService(StorageManager::class.java)).addStorageVolume(
            StorageVolumeBuilder("usb1", dir, "USB stick", UserHandle.of(0), "mounted")
                .setIsPrimary(false).setIsRemovable(true).setFsUuid("ABCD-1234").build(),
        )
        println("device usb: volume ABCD-1234 mounted at $dir")
    }

    /** The internal storage (tree id "primary"): the primary volume, which reports no uuid. */
    private fun internalStorage() {
        val dir = File("target/usb/primary").absoluteFile.apply { deleteRecursively(); mkdirs() }
        ExternalStorageDocuments.volumes["primary"] = dir
        shadowOf(main.get().getSystemService(StorageManager::class.java)).addStorageVolume(
            StorageVolumeBuilder("primary", dir, "Internal shared storage", UserHandle.of(0), "mounted").setFsUuid(null).build(),
        )
        println("device internal: primary volume mounted at $dir")
    }

    /** `[@N] CHANNEL METHOD {json}`: calls the app and waits (looper idled) for its reply. */
    private fun call(line: String) {
        var text = line
        var engine = engines[mainEngine]
        if (text.startsWith("@")) {
            engine = engines[text.substring(1).substringBefore(' ').toInt() - 1]
            text = text.substringAfter(' ').trim()
        }
        val channel = text.substringBefore(' ')
        val method = text.substringAfter(' ', "").substringBefore(' ')
        val args = text.substringAfter(' ', "").substringAfter(' ', "").trim().ifEmpty { null }?.let(::parse)
        var reply: String? = null
        // A call that launched an activity is answered when that activity ends: printed then.
        var late = false
        fun answer(text: String) { if (late) println("$method reply: $text") else reply = text }
        engine.dartExecutor.call(channel, method, args, object : MethodChannel.Result {
            override fun success(result: Any?) = answer("success ${json(result)}")

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                answer("error $errorCode $errorMessage")

            override fun notImplemented() = answer("notImplemented")
        })
        val top = android.top()
        val deadline = System.currentTimeMillis() + 120_000
        while (reply == null && System.currentTimeMillis() < deadline && android.top() === top) android.step()
        late = reply == null
        println(reply ?: if (android.top() !== top) "reply when ${android.top().javaClass.simpleName} ends" else "no reply")
        reply?.let { Regex("\"(http://[^\"]+)\"").find(it) }?.let { lastUrl = it.groupValues[1] }
        settle()
    }

    /** Lets the main looper and Android's part run until nothing more is due right now. */
    private fun settle() {
        listen()
        android.step()
        if (main.get().isFinishing && !mainGone) {
            mainGone = true
            main.pause().stop().destroy()
            println("Android: ${main.get().javaClass.simpleName} finished and destroyed")
        }
        listen()
        android.step()
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount()
            println("Android: toast \"${ShadowToast.getTextOfLatestToast()}\"")
        }
    }

    /** Listens on each event channel the app has registered a stream handler for since the last look. */
    private fun listen() = engines.forEach { e ->
        e.dartExecutor.eventChannels().filter { e to it !in listened }.forEach { ch ->
            listened.add(e to ch)
            e.dartExecutor.listen(ch, null)
        }
    }

    private var toasts = 0

    private val listened = mutableSetOf<Pair<FlutterEngine, String>>()
    private var mainGone = false

    companion object {
        fun parse(text: String): Any? = plain(JSONTokener(text).nextValue())

        /** org.json values as Flutter's codec hands them over: Map, List, Int, Long, Double, … */
        private fun plain(v: Any?): Any? = when (v) {
            JSONObject.NULL, null -> null
            is JSONObject -> v.keys().asSequence().associateWith { plain(v.get(it)) }
            is JSONArray -> (0 until v.length()).map { plain(v.get(it)) }
            is Int, is Long, is Double, is Boolean, is String -> v
            is Number -> v.toLong()
            else -> v
        }

        fun json(v: Any?): String = when (v) {
            null -> "null"
            is String -> JSONObject.quote(v).replace("\\/", "/")
            is Number, is Boolean -> v.toString()
            is Map<*, *> -> v.entries.joinToString(",", "{", "}") { "${json(it.key.toString())}:${json(it.value)}" }
            is Iterable<*> -> v.joinToString(",", "[", "]") { json(it) }
            is IntArray -> v.toList().let(::json)
            is LongArray -> v.toList().let(::json)
            is DoubleArray -> v.toList().let(::json)
            is ByteArray -> "<${v.size} bytes>"
            is Array<*> -> v.toList().let(::json)
            else -> json(v.toString())
        }
    }
}

/** Looper helpers shared with AndroidPart. */
internal fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

internal fun advanceMain(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
