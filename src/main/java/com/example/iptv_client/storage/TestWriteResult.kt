/*
 * Holds the outcome of a test write: success flag, measured MB/s, bytes written and optional
 * error.
 */
package com.example.iptv_client.storage

data class TestWriteResult(
    val success: Boolean,
    val mbps: Double,
    val bytesWritten: Long,
    val error: String?,
)
