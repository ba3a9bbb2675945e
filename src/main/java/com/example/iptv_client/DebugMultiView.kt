package com.example.iptv_client

/**
 * Multi-View debug switches, set over adb (`adb shell setprop NAME VALUE`) and read at each use.
 */
object DebugMultiView {
    /** `debug.tivra.mv.legacy_teardown` true: tiles unbind their view before the player goes. */
    fun legacyTileTeardown(): Boolean = property("getBoolean", "debug.tivra.mv.legacy_teardown", false)

    /** `debug.tivra.mv.uhd_limit` N ≥ 0: the UHD tile limit instead of the memory policy. */
    fun uhdLimitOverride(): Int? = property("getInt", "debug.tivra.mv.uhd_limit", -1).takeIf { it >= 0 }

    /**
     * [name] read by `android.os.SystemProperties.[getter]`, which the public SDK hides, so by
     * reflection; [default] when it cannot be read.
     */
    @Suppress("UNCHECKED_CAST")
    internal fun <T : Any> property(getter: String, name: String, default: T): T = try {
        Class.forName("android.os.SystemProperties")
            .getMethod(getter, String::class.java, default.javaClass.kotlin.javaPrimitiveType)
            .invoke(null, name, default) as T
    } catch (e: ReflectiveOperationException) {
        default
    }
}
