package com.example.iptv_client

import android.util.Log
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.FlutterPlugin
import java.lang.reflect.Field

/**
 * Disposes media_kit's video outputs through reflection before the
 * Flutter engine detaches.
 */
object VideoTextureTeardown {
    private const val TAG = "TivraVideoTeardown"

    /** media_kit's video plugin. Resolved by name so an absent plugin
     *  means no disposal, never a crash. */
    const val MEDIA_KIT_PLUGIN =
        "com.alexmercerind.media_kit_video.MediaKitVideoPlugin"

    /**
     * Releases the video outputs, then always runs [rest]; a failed
     * release is logged and does not stop [rest].
     */
    fun beforeEngineGoes(releaseVideo: () -> Int, rest: () -> Unit) {
        try {
            val released = releaseVideo()
            if (released > 0) Log.i(TAG, "released $released video output(s) before engine detach")
        } catch (t: Throwable) {
            // Logging is guarded too, so even a throwing logger cannot keep rest from running.
            try {
                Log.w(TAG, "video release failed: ${t.javaClass.simpleName}")
            } catch (_: Throwable) {
            }
        }
        rest()
    }

    /** Disposes every media_kit video output of [engine]; returns how many were disposed. */
    fun releaseAll(engine: FlutterEngine): Int = try {
        @Suppress("UNCHECKED_CAST")
        val clazz = Class.forName(MEDIA_KIT_PLUGIN) as Class<out FlutterPlugin>
        // A plugin not registered on this engine comes back null and yields 0.
        releaseMediaKitOutputs(engine.plugins.get(clazz))
    } catch (_: Throwable) {
        0 // absent plugin or changed internals: no disposal, no crash
    }

    /**
     * Returns the number of outputs actually disposed.
     * `Throwable` deliberately: reflection failures can surface as Errors.
     */
    fun releaseMediaKitOutputs(plugin: Any?): Int {
        if (plugin == null) return 0
        return try {
            // Each missing field or non-Map value returns 0 instead of throwing.
            val manager = field(plugin.javaClass, "videoOutputManager")?.get(plugin)
                ?: return 0
            val outputs = field(manager.javaClass, "videoOutputs")?.get(manager)
                ?: return 0
            val map = outputs as? Map<*, *> ?: return 0
            // Snapshot the handles before disposing any of them.
            val handles = map.keys.filterIsInstance<Long>().toList()
            val dispose = manager.javaClass.getMethod("dispose", Long::class.javaPrimitiveType)
            var detached = 0
            // Each handle gets its own try, so one failed dispose does not stop the rest; only
            // successes are counted.
            handles.forEach { handle ->
                try {
                    dispose.invoke(manager, handle)
                    detached++
                } catch (_: Throwable) {
                    // an output that fails to dispose is skipped
                }
            }
            detached
        } catch (_: Throwable) {
            0
        }
    }

    private fun field(start: Class<*>?, name: String): Field? {
        var c = start
        while (c != null) {
            try {
                // getDeclaredField sees only this exact class, so the loop climbs superclasses;
                // isAccessible lets private fields be read.
                return c.getDeclaredField(name).apply { isAccessible = true }
            } catch (_: NoSuchFieldException) {
                c = c.superclass
            }
        }
        return null
    }
}
