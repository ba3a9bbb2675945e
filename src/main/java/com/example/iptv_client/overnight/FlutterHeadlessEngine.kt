package com.example.iptv_client.overnight

import android.content.Context
import com.example.iptv_client.RendererPolicy
import io.flutter.FlutterInjector
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodChannel

/**
 * The real [HeadlessEngine] — boots a second `FlutterEngine` whose entrypoint is
 * `overnightSyncMain` in `background/overnight_sync.dart`.
 */
class FlutterHeadlessEngine(
    private val ctx: Context,
    private val engineFactory: (Context) -> FlutterEngine = { FlutterEngine(it) },
) : HeadlessEngine {

    private var engine: FlutterEngine? = null
    private var channel: MethodChannel? = null

    override fun start(onDone: (String) -> Unit, onSkipped: (String) -> Unit) {
        // The whole boot is best-effort: a failed engine boot must not propagate
        // and must not leave the caller waiting — it routes a "skipped".
        try {
            val loader = FlutterInjector.instance().flutterLoader()
            // The loader initializes once per process; when something else already initialized it,
            // RendererPolicy.shellArgs() is not applied here.
            if (!loader.initialized()) {
                loader.startInitialization(ctx.applicationContext)
                loader.ensureInitializationComplete(ctx.applicationContext, RendererPolicy.shellArgs())
            }

            // The engine gets the application context rather than the calling service.
            val created = engineFactory(ctx.applicationContext)
            engine = created

            val ch = MethodChannel(created.dartExecutor.binaryMessenger, "tivra/overnight_sync")
            // The handler is set before the entrypoint runs, so the Dart side's first calls have a
            // receiver.
            ch.setMethodCallHandler(
                OvernightChannel(
                    ctx = ctx,
                    service = ctx as? OvernightSyncService, // null for any other caller
                    onDone = onDone,
                    onSkipped = onSkipped,
                )
            )
            channel = ch

            created.dartExecutor.executeDartEntrypoint(
                DartExecutor.DartEntrypoint(
                    loader.findAppBundlePath(),
                    "package:iptv_client/background/overnight_sync.dart",
                    "overnightSyncMain",
                )
            )
        } catch (t: Throwable) {
            // Tear down what got built, then route it like every other skip.
            runCatching { destroy() }
            // Reached even when destroy itself threw, because runCatching swallows that failure.
            onSkipped("engine failed: ${t.javaClass.simpleName}: ${t.message}")
        }
    }

    override fun abort() {
        // Only a message to the Dart side; does nothing before start or after destroy.
        channel?.invokeMethod("abort", null)
    }

    override fun destroy() {
        // Drop the handler before destroying the engine.
        channel?.setMethodCallHandler(null)
        channel = null
        engine?.destroy()
        engine = null
    }
}
