/*
 * Decides when the overnight sync should run, working in minutes after local midnight. offsetFor
 * spreads installs across the first 20 minutes of the window, and endFor derives the end from the
 * start. contains and occurrenceStart classify a moment against a window that may wrap past
 * midnight. nextStart combines them to pick the next run time.
 */
package com.example.iptv_client.overnight

import java.time.LocalDate
import java.time.LocalTime
import java.time.ZonedDateTime

/**
 * Pure window math for the overnight sync. Times are minutes-after-midnight,
 * local. All functions are deterministic given (now, startMin, endMin) —
 * nextStart additionally takes a fixed offsetMin.
 */
object OvernightWindow {
    const val WINDOW_MIN = 120

    /**
     * Deterministic per-install offset inside the window: FNV-1a over the
     * install id, kept in [0, 20] minutes (20 < WINDOW_MIN guaranteed).
     */
    fun offsetFor(installId: String): Int {
        var h = 2166136261L
        // Masking to 32 bits keeps h non-negative, so h % 21 always lands in 0..20.
        for (c in installId) { h = h xor c.code.toLong(); h = (h * 16777619L) and 0xffffffffL }
        return (h % 21).toInt()
    }

    /**
     * A start of 1380 (23:00) gives 1500 mod 1440 = 60, which is 01:00.
     */
    fun endFor(startMin: Int): Int = Math.floorMod(startMin + WINDOW_MIN, 1440)

    /** Default 03:00. */
    const val DEFAULT_START_MIN = 180
    const val MAX_OFFSET_MIN = 20

    fun contains(now: ZonedDateTime, startMin: Int, endMin: Int): Boolean {
        val t = now.hour * 60 + now.minute
        // The end is exclusive. For a window of 1380..60, t = 30 is inside, while t = 60 and t =
        // 120 are outside.
        return if (startMin <= endMin) t in startMin until endMin
               else (t >= startMin || t < endMin)
    }

    /** Start instant of the window occurrence containing [now] (independent of offset). */
    fun occurrenceStart(now: ZonedDateTime, startMin: Int, endMin: Int): ZonedDateTime {
        val t = now.hour * 60 + now.minute
        // For a 1380..60 window at 00:30, t < endMin, so the occurrence began yesterday at 23:00.
        // At 23:30 it is today's.
        val day: LocalDate = when {
            startMin <= endMin -> now.toLocalDate()
            t >= endMin -> now.toLocalDate()
            else -> now.toLocalDate().minusDays(1) // after-midnight half belongs to last night's occurrence
        }
        return day.atStartOfDay(now.zone).with(LocalTime.of(startMin / 60, startMin % 60))
    }

    /**
     * When to next run, if not already inside the window.
     *  - allowNow && inside the window → [now]
     *  - inside, !allowNow → the following occurrence at start+offset
     *  - outside → next occurrence at start+offset (today if still ahead, else tomorrow)
     * An offset that does not fit inside the window falls back to 0.
     */
    fun nextStart(
        now: ZonedDateTime, startMin: Int, endMin: Int, offsetMin: Int, allowNow: Boolean = true,
    ): ZonedDateTime {
        // This is the window length, wrap included: 180..300 gives 120 and 1380..60 gives 1440 -
        // 1380 + 60 = 120.
        val clampedOffset = if (offsetMin >= (if (startMin <= endMin) endMin - startMin
                                              else 1440 - startMin + endMin)) 0 else offsetMin
        val inside = contains(now, startMin, endMin)
        if (inside && allowNow) return now
        if (inside) {
            val occ = occurrenceStart(now, startMin, endMin)
            // For a window of 180..300 with offset 7 and now 03:30, the result is tomorrow at
            // 03:07.
            return occ.toLocalDate().plusDays(1).atStartOfDay(now.zone)
                .with(LocalTime.of(startMin / 60, startMin % 60)).plusMinutes(clampedOffset.toLong())
        }
        var candidate = now.toLocalDate().atStartOfDay(now.zone)
            .with(LocalTime.of(startMin / 60, startMin % 60)).plusMinutes(clampedOffset.toLong())
        // For the same window at 05:00, today's 03:07 is already past, so the candidate moves to
        // tomorrow at 03:07. At 02:00 it stays today.
        if (!candidate.isAfter(now)) candidate = candidate.plusDays(1)
        return candidate
    }
}
