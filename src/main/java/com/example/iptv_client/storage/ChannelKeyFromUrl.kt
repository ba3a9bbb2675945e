package com.example.iptv_client.storage

import java.net.URI

/**
 * Cache key — host + filename stem of the stream URL, joined by `/`.
 *
 * The query string and trailing slashes are dropped before the last path
 * segment is taken; a missing host becomes `unknown`. If the URL can't be
 * parsed, only the filename stem is returned.
 *
 * Example:
 *   `https://cdn.example/hls/News.m3u8` → `cdn.example/News`
 */
fun channelKeyFromUrl(url: String): String =
    try {
        // The query is cut first so slashes inside it can't change the last segment, and trailing
        // slashes are trimmed so `.../News/` still yields `News`.
        val withoutQuery = url.substringBefore('?').trimEnd('/')
        val host = URI(withoutQuery).host ?: "unknown"
        val lastSegment = withoutQuery.substringAfterLast('/').substringBeforeLast('.')
        "$host/$lastSegment"
    } catch (e: Throwable) {
        // Reached when URI rejects the string, for example unencoded spaces; this key then carries
        // no host.
        url.substringBefore('?').substringAfterLast('/').substringBeforeLast('.')
    }
