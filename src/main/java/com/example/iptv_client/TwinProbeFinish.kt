package com.example.iptv_client

/// Hands a twin probe's result (the open error, or null on success) to
/// [Media3PlayerCore.finishTwinProbe] on the main thread.
internal class TwinProbeFinish(
    private val core: Media3PlayerCore,
    private val probe: Media3PlayerCore.TwinProbe,
    private val error: Throwable?,
    private val twinUrl: String,
    private val twinFormatHint: String,
) : Runnable {
    override fun run() {
        // Posted through the main handler, so results arrive in the order probes posted them.
        core.finishTwinProbe(probe, error, twinUrl, twinFormatHint)
    }
}
