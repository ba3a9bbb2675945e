package com.example.iptv_client

import android.os.SystemProperties

/**
 * Multi-View debug switches, set over adb (`adb shell setprop NAME VALUE`) and read at each use.
 */
object DebugMultiView {
    /** `debug.tivra.mv.legacy_teardown` true: tiles unbind their view before the player goes. */
    fun legacyTileTeardown(): Boolean =
        SystemProperties.getBoolean("debug.tivra.mv.legacy_teardown", false)

    /** `debug.tivra.mv.uhd_limit` N ≥ 0: the UHD tile limit instead of the memory policy. */
    fun uhdLimitOverride(): Int? =
        SystemProperties.getInt("debug.tivra.mv.uhd_limit", -1).takeIf { it >= 0 }
}
