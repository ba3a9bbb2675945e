package com.example.iptv_client

import java.net.URI
import java.util.Locale

/**
 * JVM-testable decisions behind live-playback resilience: the no-video heal step, log labels,
 * decoder rebuilds on source swaps, loopback buffer detection and the surface reattach gate.
 *
 * It imports nothing from `android.*`; callers pass state such as `surfaceAttached` in explicitly.
 */
object LiveSurfaceDecision {

    /** Max heal attempts before the no-video step stops acting. */
    const val MAX_HEAL_ATTEMPTS = 3

    enum class NoVideoAction { NONE, CYCLE, REATTACH }

    /**
     * One tick of the no-video counter. A stream that has shown video since open, or has no
     * video track, resets the counter. Otherwise the counter advances; from the second tick,
     * while attempts remain, a heal fires and the counter resets: CYCLE when the surface is
     * attached, REATTACH when it is not.
     */
    fun noVideoStep(
        videoSeenSinceOpen: Boolean,
        hasVideoTrack: Boolean,
        surfaceAttached: Boolean,
        ticks: Int,
        attempts: Int,
    ): NoVideoStep = when {
        // Only the tick counter resets here. attempts is never changed by this function.
        videoSeenSinceOpen || !hasVideoTrack -> NoVideoStep(0, NoVideoAction.NONE)
        // Starting from 0, the second no-video tick fires a heal. attempts only gates it, so once
        // it reaches 3 ticks keep growing with NONE.
        ticks + 1 >= 2 && attempts < MAX_HEAL_ATTEMPTS ->
            NoVideoStep(0, if (surfaceAttached) NoVideoAction.CYCLE else NoVideoAction.REATTACH)
        else -> NoVideoStep(ticks + 1, NoVideoAction.NONE)
    }

    data class NoVideoStep(val ticks: Int, val action: NoVideoAction)

    /**
     * Short log label for a stream URL: strips the query string, which may carry credentials,
     * takes the last path segment and keeps its first 40 chars.
     */
    fun telemetryLabel(url: String): String =
        url
            .substringBefore('?')
            .substringAfterLast('/')
            .take(40)

    /**
     * True when the old and new URLs differ in what [PlaybackHealthMonitor.monitors] reports,
     * so the swap needs a fresh decoder.
     */
    fun freshDecoderOnSwap(oldUrl: String, newUrl: String): Boolean =
        PlaybackHealthMonitor.monitors(oldUrl) != PlaybackHealthMonitor.monitors(newUrl)

    /** True for a local buffer URL: host 127.0.0.1 or localhost and a path under `/buffer/`. */
    fun isBufferLoopback(url: String): Boolean {
        val uri = try {
            // Surrounding whitespace is tolerated. A URL that fails to parse is not a buffer URL.
            URI(url.trim())
        } catch (e: Exception) {
            return false
        }
        val host = uri.host?.lowercase(Locale.ROOT) ?: return false
        if (host != "127.0.0.1" && host != "localhost") return false
        // "/buffer" without the trailing slash does not match.
        return uri.path?.startsWith("/buffer/") == true
    }

    /** A stall re-dials at the live edge when the duration is unset or the URL is the local buffer. */
    fun stallRedialAtLiveEdge(durationUnset: Boolean, url: String): Boolean =
        durationUnset || isBufferLoopback(url)

    /** Only reattach a valid surface that the current core does not already have. */
    fun needsReattach(coreHasSurface: Boolean, candidateValid: Boolean): Boolean =
        !coreHasSurface && candidateValid
}
