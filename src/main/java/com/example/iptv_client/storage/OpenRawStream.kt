package com.example.iptv_client.storage

import java.io.InputStream

/**
 * Opens a raw stream of [filename] from [target].
 */
internal suspend fun openRawStream(target: StorageTarget, filename: String): InputStream {
    // The stream is returned open; the caller must close it.
    return target.openInputStream(filename)
}
