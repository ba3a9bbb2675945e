package com.example.iptv_client.overnight

/**
 * An engine running the overnight-sync Dart entrypoint.
 *
 * The real implementations are [FlutterHeadlessEngine] and [MainEngineRunner].
 */
interface HeadlessEngine {
    /**
     * Starts the overnight run. `onDone` receives the reported outcome,
     * `onSkipped` is called when the run did not happen.
     */
    fun start(onDone: (String) -> Unit, onSkipped: (String) -> Unit)

    /** Sends `abort` to the running Dart side. */
    fun abort()

    /** Releases what [start] set up. Safe to call before [start]. */
    fun destroy()
}
