package com.example.iptv_client.storage

import java.io.InputStream

import jcifs.smb.SmbRandomAccessFile

/**
 * Adapta [SmbRandomAccessFile] para `InputStream`. As leituras delegam para
 * `SmbRandomAccessFile.read`, que é uma operação bloqueante contra o servidor.
 */
internal class SmbRandomAccessInputStream(
    private val raf: SmbRandomAccessFile,
) : InputStream() {
    override fun read(): Int {
        val one = ByteArray(1)
        val n = raf.read(one, 0, 1)
        // Masking with 0xFF turns byte -1 into 255, so a data byte is never mistaken for
        // end-of-stream (-1).
        return if (n <= 0) -1 else one[0].toInt() and 0xFF
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        return raf.read(b, off, len)
    }

    override fun close() {
        raf.close()
    }
}
