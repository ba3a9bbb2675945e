/* Stand-in for Flutter's FlutterLoader (see plugin/common/BinaryMessenger.kt): it initializes once,
 * as the engine does; nothing is loaded. */
package io.flutter.embedding.engine.loader

import android.content.Context

class FlutterLoader {
    private var started = false
    private var initialized = false

    fun startInitialization(applicationContext: Context) {
        started = true
    }

    fun ensureInitializationComplete(applicationContext: Context, args: Array<String>?) {
        check(started) { "ensureInitializationComplete must be called after startInitialization" }
        initialized = true
    }

    fun initialized(): Boolean = initialized

    fun findAppBundlePath(): String = "flutter_assets"
}
