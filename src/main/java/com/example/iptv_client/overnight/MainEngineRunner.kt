package com.example.iptv_client.overnight

import android.content.Context
import android.os.PowerManager
import android.util.Log
import io.flutter.plugin.common.MethodChannel

/**
 * Runs the [HeadlessEngine] contract by driving the app's existing main engine
 * channel instead of booting a second engine.
 */
internal class MainEngineRunner(
    private val ctx: Context,
    private val trigger: String,
) : HeadlessEngine {

    private var callbacks: OvernightChannel.RunCallbacks? = null

    override fun start(onDone: (String) -> Unit, onSkipped: (String) -> Unit) {
        // Null when no main engine channel is registered; the run is then skipped at once, without
        // touching mainRunCallbacks.
        val channel = OvernightChannel.mainEngineChannel
        if (channel == null) {
            onSkipped("main engine unavailable")
            return
        }
        val cb = OvernightChannel.RunCallbacks(onDone, onSkipped)
        // Kept here so destroy can tell whether the shared mainRunCallbacks slot still holds this
        // run.
        callbacks = cb
        // Published before the invoke.
        OvernightChannel.mainRunCallbacks = cb

        // Without a PowerManager the run is reported as interactive.
        val interactive = (ctx.getSystemService(Context.POWER_SERVICE) as? PowerManager)
            ?.isInteractive ?: true
        Log.i("TivraOvernight", "running on the main engine ($trigger) interactive=$interactive")

        channel.invokeMethod(
            "runOvernight",
            mapOf("trigger" to trigger, "interactive" to interactive),
            object : MethodChannel.Result {
                // Success carries no verdict.
                override fun success(result: Any?) {}
                // A later start may have replaced mainRunCallbacks; a stale error or missing
                // method must not skip that newer run.
                override fun error(code: String, msg: String?, details: Any?) {
                    // Only if the callbacks are still this run's.
                    if (OvernightChannel.mainRunCallbacks === cb) {
                        onSkipped("error: main engine: $code $msg")
                    }
                }
                override fun notImplemented() {
                    if (OvernightChannel.mainRunCallbacks === cb) {
                        onSkipped("error: main engine has no runOvernight")
                    }
                }
            },
        )
    }

    override fun abort() {
        // The abort carries no run identity, so it reaches whatever the main channel is running;
        // no-op while the channel is null.
        OvernightChannel.mainEngineChannel?.invokeMethod("abort", null)
    }

    override fun destroy() {
        // Does not destroy an engine; only clears the callbacks, and only if they
        // are still this run's.
        if (OvernightChannel.mainRunCallbacks === callbacks) {
            OvernightChannel.mainRunCallbacks = null
        }
        callbacks = null
    }
}
