/* Stand-in for Flutter's FlutterEngine (see plugin/common/BinaryMessenger.kt): a messenger, a
 * texture registry of plain SurfaceTextures, a platform-view registry and the plugin registry. No
 * Dart runs and nothing renders. */
package io.flutter.embedding.engine

import android.app.Activity
import android.content.Context
import android.graphics.SurfaceTexture
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.PluginRegistry
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.platform.PlatformViewRegistry
import io.flutter.view.TextureRegistry
import java.util.concurrent.atomic.AtomicLong

class FlutterEngine @JvmOverloads constructor(
    context: Context,
    dartVmArgs: Array<String>? = null,
) {
    private val appContext: Context = context.applicationContext ?: context

    val dartExecutor = DartExecutor()

    val platformViewRegistry = PlatformViewRegistry()

    val renderer: TextureRegistry = object : TextureRegistry {
        private val nextId = AtomicLong()

        override fun createSurfaceTexture(): TextureRegistry.SurfaceTextureEntry {
            val id = nextId.getAndIncrement()
            val texture = SurfaceTexture(id.toInt())
            return object : TextureRegistry.SurfaceTextureEntry {
                override fun surfaceTexture() = texture

                override fun id() = id

                override fun release() = texture.release()
            }
        }
    }

    val plugins = Plugins()

    /**
     * Flutter's engine has no such hook; its constructor attaches the native engine instead.
     */
    init {
        created?.invoke(this)
    }

    /**
     * Flutter's destroy also shuts down the Dart executor, platform views and native engine.
     */
    fun destroy() {
        plugins.removeAll()
    }

    /** The engine's plugins; ActivityAware ones also get the attached activity. */
    inner class Plugins : PluginRegistry {
        private val plugins = LinkedHashMap<Class<out FlutterPlugin>, FlutterPlugin>()
        private val binding = FlutterPlugin.FlutterPluginBinding(
            appContext, dartExecutor, renderer, platformViewRegistry,
        )
        private var activityBinding: HostActivityBinding? = null

        override fun add(plugin: FlutterPlugin) {
            if (plugins.containsKey(plugin.javaClass)) return
            plugins[plugin.javaClass] = plugin
            plugin.onAttachedToEngine(binding)
            activityBinding?.let { (plugin as? ActivityAware)?.onAttachedToActivity(it) }
        }

        override fun get(pluginClass: Class<out FlutterPlugin>): FlutterPlugin? = plugins[pluginClass]

        /**
         * A second call replaces the binding without first detaching plugins from the earlier
         * activity, which Flutter's registry does.
         */
        fun attachToActivity(activity: Activity) {
            val b = HostActivityBinding(activity)
            activityBinding = b
            plugins.values.forEach { (it as? ActivityAware)?.onAttachedToActivity(b) }
        }

        fun detachFromActivity() {
            if (activityBinding == null) return
            plugins.values.forEach { (it as? ActivityAware)?.onDetachedFromActivity() }
            activityBinding = null
        }

        /** Hands an activity result to the plugins' listeners until one takes it. */
        fun onActivityResult(requestCode: Int, resultCode: Int, data: android.content.Intent?): Boolean =
            activityBinding?.listeners?.toList()?.any { it.onActivityResult(requestCode, resultCode, data) } ?: false

        fun removeAll() {
            detachFromActivity()
            plugins.values.forEach { it.onDetachedFromEngine(binding) }
            plugins.clear()
        }
    }

    private class HostActivityBinding(override val activity: Activity) : ActivityPluginBinding {
        /**
         * Results reach these until one returns true, whereas Flutter's binding calls every
         * listener.
         */
        val listeners = mutableListOf<io.flutter.plugin.common.PluginRegistry.ActivityResultListener>()

        override fun addActivityResultListener(listener: io.flutter.plugin.common.PluginRegistry.ActivityResultListener) {
            listeners.add(listener)
        }

        override fun removeActivityResultListener(listener: io.flutter.plugin.common.PluginRegistry.ActivityResultListener) {
            listeners.remove(listener)
        }
    }

    companion object {
        /** Told of every engine made, so the Dart side can attach to it. */
        @JvmStatic
        var created: ((FlutterEngine) -> Unit)? = null
    }
}
