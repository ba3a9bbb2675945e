package com.example.iptv_client

import java.io.InputStream

/**
 * Where source bytes are read from: a file on disk or a remote stream.
 */
sealed class StreamingSource {
    /** [isGrowing] tells whether the file at [path] is still being written. */
    data class LocalFile(val path: String, val isGrowing: () -> Boolean) : StreamingSource()

    /**
     * A remote source of [sizeBytes]; [openAt] opens a stream positioned at
     * the requested byte offset.
     */
    data class Remote(
        val sizeBytes: Long,
        val openAt: (offset: Long) -> InputStream,
    ) : StreamingSource()
}
