package com.example.iptv_client

import android.content.Context
import android.os.Build
import android.util.Log
import io.flutter.FlutterInjector
import io.flutter.embedding.engine.loader.FlutterLoader

/**
 * Picks the Flutter renderer per device: Impeller on the Google TV Streamer,
 * Skia everywhere else and whenever the decision or the engine init fails.
 *
 * The engine flags are read once per process, so the decision is applied during
 * loader init and kept in [current]; [shellArgs] hands the same flag to any
 * further engine so all engines agree.
 */
object RendererPolicy {

    const val ENABLE_IMPELLER = "--enable-impeller=true"
    const val DISABLE_IMPELLER = "--enable-impeller=false"

    private const val TAG = "RendererPolicy"

    /** Why the renderer was chosen. */
    const val REASON_STREAMER = "streamer"
    const val REASON_DEFAULT = "default"
    const val REASON_FALLBACK = "fallback"

    data class Decision(val impeller: Boolean, val reason: String) {
        /** The Flutter engine arg the decision resolves to. */
        val arg: String get() = if (impeller) ENABLE_IMPELLER else DISABLE_IMPELLER

        /** Log line stating which renderer was chosen and why. */
        val logLine: String get() = "[Renderer] impeller=$impeller reason=$reason"
    }

    /** True only for the Google TV Streamer (case-insensitive, surrounding spaces ignored). */
    fun prefersImpeller(manufacturer: String?, model: String?): Boolean {
        // A null manufacturer or model counts as not the Streamer, so such devices stay on Skia.
        val maker = manufacturer?.trim() ?: return false
        val device = model?.trim() ?: return false
        return maker.equals("Google", ignoreCase = true) &&
            device.equals("Google TV Streamer", ignoreCase = true)
    }

    /**
     * @return the renderer decision plus who chose it. Touches no Flutter native
     *   code, so it is unit-testable on the JVM.
     */
    fun decide(isStreamer: () -> Boolean): Decision =
        try {
            // The probe runs inside the try, so a probe that throws yields the fallback decision
            // instead of a crash.
            if (isStreamer()) Decision(impeller = true, reason = REASON_STREAMER)
            else Decision(impeller = false, reason = REASON_DEFAULT)
        } catch (_: Throwable) {
            // A wrong renderer is a performance cliff, never a crash. Fail SAFE to Skia.
            Decision(impeller = false, reason = REASON_FALLBACK)
        }

    /**
     * Initializes the Flutter loader with the decided renderer flag and records the
     * outcome in [current]. The loader is injected so the init and fallback paths can
     * be tested without Flutter.
     */
    fun applyWith(
        loader: LoaderInit,
        log: (String, Throwable) -> Unit = { _, _ -> },
        isStreamer: () -> Boolean
    ): Decision {
        // This is a var because both failure branches below replace it with the Skia fallback
        // before it is published.
        var safe = decide(isStreamer)

        // initialize() may throw (invalid/unsupported arg). If the loader is already
        // initialized the flag is IGNORED, so there is nothing to do. Otherwise retry
        // Skia; if even that fails the engines fall back to their own --enable-impeller=false.
        try {
            // Engine flags are latched once per process, so an already initialized loader means
            // the decided flag can never take effect here.
            if (loader.initialized()) {
                // The decision was never applied to this process, so report the safe state.
                safe = Decision(impeller = false, reason = REASON_FALLBACK)
            } else {
                loader.initialize(arrayOf(safe.arg))
            }
        } catch (t: Throwable) {
            log("init with ${safe.arg} failed; retrying with Skia", t)
            try {
                // This is checked again because the failed attempt may have left the loader
                // initialized, in which case a second initialize would be ignored.
                if (!loader.initialized()) loader.initialize(arrayOf(DISABLE_IMPELLER))
            } catch (skiaError: Throwable) {
                log(
                    "Skia init failed too; engines will pass --enable-impeller=false", skiaError
                )
            }
            // Report what actually happened, not what was asked for.
            safe = Decision(impeller = false, reason = REASON_FALLBACK)
        }

        // [current] is written only after the init attempt, so [shellArgs] always matches what was
        // applied or the fallback.
        current = safe
        return safe
    }

    /**
     * This is volatile so engines created on other threads see the decision published by apply.
     * Before apply runs it reads as the Skia fallback.
     */
    @Volatile
    var current: Decision = Decision(impeller = false, reason = REASON_FALLBACK)
        private set

    /** The renderer flag any further engine must use to match the process-wide decision. */
    fun shellArgs(): Array<String> = arrayOf(current.arg)

    /**
     * Call this early, before Flutter engine init starts, so the chosen flag is the one
     * that takes effect.
     */
    fun apply(context: Context): Decision =
        applyWith(
            loader = AndroidInitializer(context.applicationContext),
            log = { msg, t -> Log.e(TAG, msg, t) },
            isStreamer = { prefersImpeller(Build.MANUFACTURER, Build.MODEL) }
        ).also {
            // The device identity is logged beside the decision so a fallback can be traced to the
            // hardware it ran on.
            Log.i(TAG, "${it.logLine} (${Build.MANUFACTURER} ${Build.MODEL})")
        }

    /** Seam over Flutter's loader initialization. */
    interface LoaderInit {
        /** `FlutterLoader.initialized()` in production. */
        fun initialized(): Boolean
        /** `ensureInitializationComplete(args)` in production — the Skia/Impeller switch. */
        fun initialize(args: Array<String>)
    }

    /**
     * Production [LoaderInit] backed by the `FlutterLoader` from
     * `io.flutter.FlutterInjector`, read fresh on every call.
     */
    private class AndroidInitializer(private val context: Context) : LoaderInit {
        private val flutterLoader: FlutterLoader
            get() = FlutterInjector.instance().flutterLoader()

        override fun initialized(): Boolean = flutterLoader.initialized()

        override fun initialize(args: Array<String>) {
            // The loader must be started before ensureInitializationComplete can
            // latch the arguments.
            flutterLoader.startInitialization(context)
            flutterLoader.ensureInitializationComplete(context, args)
        }
    }

}
