/* Stand-in for Flutter's FlutterActivity (see plugin/common/BinaryMessenger.kt): it makes an engine
 * in onCreate, lets the subclass configure it, shows a plain transparent view where Flutter's view
 * would be, hands activity results to plugins and cleans the engine up when it goes. */
package io.flutter.embedding.android

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterShellArgs

open class FlutterActivity : Activity() {
    private var engine: FlutterEngine? = null

    fun getFlutterEngine(): FlutterEngine? = engine

    open fun getBackgroundMode(): FlutterActivityLaunchConfigs.BackgroundMode =
        FlutterActivityLaunchConfigs.BackgroundMode.opaque

    open fun getFlutterShellArgs(): FlutterShellArgs = FlutterShellArgs()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val created = FlutterEngine(this, getFlutterShellArgs().toArray())
        engine = created
        setContentView(View(this).apply {
            val transparent = getBackgroundMode() == FlutterActivityLaunchConfigs.BackgroundMode.transparent
            setBackgroundColor(if (transparent) Color.TRANSPARENT else Color.BLACK)
        })
        created.plugins.attachToActivity(this)
        configureFlutterEngine(created)
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}

    open fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {}

    @Deprecated("Deprecated in Android")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        engine?.plugins?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        engine?.let {
            cleanUpFlutterEngine(it)
            it.destroy()
        }
        engine = null
        super.onDestroy()
    }
}
