package com.example.iptv_client

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the VOD screen's A/V sync and unseekable handoff rest on. */
class VodRulesTest {
    @Test
    fun audioOffsetStaysInRangeAndShiftsByPlaybackSpeed() {
        assertEquals(500, AudioOffset.step(490, 1))
        assertEquals(-475, AudioOffset.step(-500, 7)) // one step whatever the direction's size
        assertEquals(1_200_000L, AudioOffset.shiftPositionUs(1_000_000L, 100, 2f))
        assertEquals(1_100_000L, AudioOffset.shiftPositionUs(1_000_000L, 100, 0f)) // speed ≤ 0 counts as 1
        assertEquals(Long.MIN_VALUE, AudioOffset.shiftPositionUs(Long.MIN_VALUE, 100, 1f))
        assertEquals(listOf("+25", "-25"), listOf(25, -25).map(AudioOffset::label))
    }

    @Test
    fun unseekableItemsHandOffOnlyWhenTheSeekMovesThePlayhead() {
        assertTrue(UnseekableHandoff.isUnseekable(false, 600_000))
        assertFalse(UnseekableHandoff.isUnseekable(false, 0)) // a live edge is not a VOD without index
        assertFalse(UnseekableHandoff.shouldHandOffOnSeek(true, 60_900, 60_000))
        assertTrue(UnseekableHandoff.shouldHandOffOnSeek(true, 50_000, 60_000))
        assertTrue(UnseekableHandoff.shouldHandOffAtReady(true, 10_000))
        assertFalse(UnseekableHandoff.shouldHandOffAtReady(true, 9_999))
    }
}
