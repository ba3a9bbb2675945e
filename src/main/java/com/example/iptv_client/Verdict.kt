package com.example.iptv_client

/**
 * A verdict: its status and, when it failed, the failure reason.
 */
data class Verdict(
    val status: String,
    val failureReason: String?,
)
