package com.example.iptv_client

import android.net.Uri
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultHttpDataSource

/// Runs one twin probe: open the data source for [twinUrl], read nothing, and
/// close it. The open error (or null on success) is posted to the main thread
/// via [TwinProbeFinish].
internal class TwinProbeOpen(
    private val source: DefaultHttpDataSource,
    private val twinUrl: String,
    private val core: Media3PlayerCore,
    private val probe: Media3PlayerCore.TwinProbe,
    private val twinFormatHint: String,
) : Runnable {
    override fun run() {
        val error =
            try {
                // Only the open is attempted; no body bytes are read before closing.
                source.open(DataSpec(Uri.parse(twinUrl)))
                // A close failure is ignored so it cannot turn a successful open into an error.
                runCatching { source.close() }
                null
            } catch (e: Throwable) {
                // Close after a failed open too; a close error never replaces the open error.
                runCatching { source.close() }
                e
            }
        core.mainHandler.post(TwinProbeFinish(core, probe, error, twinUrl, twinFormatHint))
    }
}
