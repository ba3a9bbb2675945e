package com.example.iptv_client

import android.util.Log
import androidx.media3.common.C

/// Sets the player volume on the MAIN thread, clamped to 0f..1f.
class SetVolumeOnMainRunnable(
    private val volume: Float,
    private val core: Media3PlayerCore,
) : Runnable {
    override fun run() {
        // Out-of-range input is clamped, e.g. 1.5f becomes 1f and -0.2f becomes 0f.
        val clamped = volume.coerceIn(0f, 1f)
        core.player.volume = clamped
        // Multiview: a zero volume also disables the audio track type, any
        // other volume enables it. Only written when the state changes.
        if (core.profile == "multiview") {
            val audioMuted = clamped <= 0f
            // Compares against the current disabled set, so the parameters are reassigned only on
            // a mute/unmute transition.
            if (audioMuted != core.player.trackSelectionParameters.disabledTrackTypes.contains(C.TRACK_TYPE_AUDIO)) {
                core.player.trackSelectionParameters =
                    core.player.trackSelectionParameters
                        .buildUpon()
                        .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, audioMuted)
                        .build()
                Log.i(
                    "TivraMedia3Core",
                    "multiview: audio ${if (audioMuted) "off" else "on"} (volume=$clamped)",
                )
            }
        }
    }
}
