package com.example.iptv_client

/// Line sink that posts every received line to the main thread, where
/// [ReleaseEmitLine] hands it to [Media3PlayerCore.emit].
internal class ReleaseLineHandler(private val core: Media3PlayerCore) : (String) -> Unit {
    override fun invoke(line: String) {
        // Callable from any thread; only the post happens here, and emit runs later.
        core.mainHandler.post(ReleaseEmitLine(core, line))
    }
}
