/*
 * Opens a stream into a target file from a byte offset; the result may be null.
 */
package com.example.iptv_client.storage

import java.io.InputStream

internal suspend fun openExternalMediaStream(
    target: SmbStorageTarget,
    relativePath: String,
    startByte: Long,
): InputStream? = target.openInputStreamAt(relativePath, startByte)
