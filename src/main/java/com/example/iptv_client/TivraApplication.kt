/*
 * Sets up the process at application start: it applies the renderer policy and crash handler,
 * clears the Flutter engine cache and registers command sync.
 */
package com.example.iptv_client

import io.flutter.app.FlutterApplication
import io.flutter.embedding.engine.FlutterEngineCache

class TivraApplication : FlutterApplication() {
    override fun onCreate() {
        super.onCreate()
        RendererPolicy.apply(this)
        ExitDiagnostics.installCrashHandler(this)
        // Start with an empty engine cache.
        FlutterEngineCache.getInstance().clear()
        CommandSyncWorker.register(this)
    }

    companion object {
        const val ENGINE_ID = "tivra-main-engine"
    }
}
