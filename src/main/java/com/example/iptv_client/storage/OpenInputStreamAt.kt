/*
 * Opens a stream on the SMB target for one file, starting at the given byte offset.
 */
package com.example.iptv_client.storage

import java.io.InputStream

internal class OpenInputStreamAt(
    private val smbTarget: SmbStorageTarget,
    private val filename: String,
    private val startByte: Long,
) {
    suspend operator fun invoke(): InputStream {
        return smbTarget.openInputStreamAt(filename, startByte)
    }
}
