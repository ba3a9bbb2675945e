/* Stand-in for Flutter's ActivityAware and ActivityPluginBinding (see
 * plugin/common/BinaryMessenger.kt). */
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity
import io.flutter.plugin.common.PluginRegistry

interface ActivityAware {
    fun onAttachedToActivity(binding: ActivityPluginBinding)

    fun onDetachedFromActivityForConfigChanges()

    fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding)

    fun onDetachedFromActivity()
}

/**
 * Flutter's binding also has permission, new-intent and lifecycle hooks.
 */
interface ActivityPluginBinding {
    val activity: Activity

    fun addActivityResultListener(listener: PluginRegistry.ActivityResultListener)

    fun removeActivityResultListener(listener: PluginRegistry.ActivityResultListener)
}
