/* Stand-in for Flutter's FlutterPlugin (see plugin/common/BinaryMessenger.kt). */
package io.flutter.embedding.engine.plugins

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.platform.PlatformViewRegistry
import io.flutter.view.TextureRegistry

interface FlutterPlugin {
    fun onAttachedToEngine(binding: FlutterPluginBinding)

    fun onDetachedFromEngine(binding: FlutterPluginBinding)

    /**
     * Flutter's binding also gives the engine and asset lookups.
     */
    class FlutterPluginBinding(
        val applicationContext: Context,
        val binaryMessenger: BinaryMessenger,
        val textureRegistry: TextureRegistry,
        val platformViewRegistry: PlatformViewRegistry,
    )
}
