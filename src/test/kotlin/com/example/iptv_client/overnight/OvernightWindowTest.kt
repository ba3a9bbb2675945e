/*
 * Checks OvernightWindow's minute-of-day arithmetic: a window that wraps past midnight, whether a
 * time falls inside it, where the occurrence containing a time began, and the next start shifted
 * by an offset. It also checks that an offset derived from a string stays in range and comes out
 * the same on every call.
 */
package com.example.iptv_client.overnight

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.ZoneId
import java.time.ZonedDateTime

class OvernightWindowTest {
    private val zone = ZoneId.of("Europe/Madrid")
    private fun at(day: Int, h: Int, m: Int) = ZonedDateTime.of(2026, 3, day, h, m, 0, 0, zone)

    @Test
    fun windowThatWrapsPastMidnight() {
        // 1380 minutes is 23:00, so the expected end of 60 is 01:00 the next day, and 01:00 itself
        // counts as outside.
        val end = OvernightWindow.endFor(1380)
        assertEquals(60, end)
        assertTrue(OvernightWindow.contains(at(2, 0, 30), 1380, end))
        assertFalse(OvernightWindow.contains(at(2, 1, 0), 1380, end))
        assertEquals(at(1, 23, 0), OvernightWindow.occurrenceStart(at(2, 0, 30), 1380, end))
    }

    @Test
    fun nextStart() {
        val start = OvernightWindow.DEFAULT_START_MIN
        val end = OvernightWindow.endFor(start)
        assertEquals(at(2, 3, 30), OvernightWindow.nextStart(at(2, 3, 30), start, end, 7))
        // With allowNow false, a time already inside the window skips to the next day's start plus
        // the offset; the 03:07 results imply the default start is 03:00.
        assertEquals(at(3, 3, 7), OvernightWindow.nextStart(at(2, 3, 30), start, end, 7, allowNow = false))
        assertEquals(at(2, 3, 7), OvernightWindow.nextStart(at(2, 2, 0), start, end, 7))
        assertEquals(at(3, 3, 7), OvernightWindow.nextStart(at(2, 5, 0), start, end, 7))
        // An offset that does not fit the window falls back to 0.
        assertEquals(at(3, 3, 0), OvernightWindow.nextStart(at(2, 5, 0), start, end, 120))
        val offset = OvernightWindow.offsetFor("install-42")
        assertTrue(offset in 0..OvernightWindow.MAX_OFFSET_MIN)
        assertEquals(offset, OvernightWindow.offsetFor("install-42"))
    }
}
