/*
 * Tests how a recording's outcome is judged. A saved outcome is read back from disk and classified
 * into a verdict. The classifier's rules are checked one case at a time, then the stop-time
 * decision and the start-window check.
 */
package com.example.iptv_client

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RecordingOutcomeTest {
    /**
     * Builds a one-hour-window outcome (3_600_000 ms) with id "rec-1". Each test overrides only
     * the fields its case turns on; every other positional argument stays fixed.
     */
    private fun outcome(bytes: Long = 5_000_000, recordedMs: Long = 3_600_000, stoppedBy: String = "scheduler",
                        gaveUp: Boolean = false, lastRefusal: Int? = null) =
        RecordingOutcome("rec-1", "s1", recordedMs, 3_600_000, bytes, 0, gaveUp, lastRefusal, stoppedBy, 1L)

    @Test
    fun outcomeSurvivesTheStoreAndIsClassifiedFromDisk() {
        // The store directory comes from the Robolectric application, so the save and load below
        // go through real files.
        val dir = RecordingOutcomeStore.dirFor(RuntimeEnvironment.getApplication())
        RecordingOutcomeStore.save(dir, outcome(recordedMs = 1_200_000, lastRefusal = 403))
        // Dropping the in-memory copy before the load makes the verdict come from what was written
        // to disk.
        RecordingOutcomeStore.clearMemoryForTest()
        val loaded = RecordingOutcomeStore.load(dir, "rec-1")!!
        // Here 1_200_000 ms recorded gives recorded_sec=1200 of window_sec=3600. The 403 kept as
        // the last refusal gives why=provider_refused.
        assertEquals(
            Verdict("partial", "recorded_sec=1200;window_sec=3600;why=provider_refused"),
            RecordingOutcomeClassifier.classify(loaded),
        )
        // After remove, load finds nothing and returns null rather than a stale entry.
        RecordingOutcomeStore.remove(dir, "rec-1")
        assertNull(RecordingOutcomeStore.load(dir, "rec-1"))
    }

    @Test
    fun verdictRules() {
        // A storage_failed stop outweighs both the 64 KiB of bytes and the recorded 403 refusal;
        // the reason is the stop cause alone.
        assertEquals(Verdict("failed", "storage_failed"),
            RecordingOutcomeClassifier.classify(outcome(bytes = 64 * 1024, stoppedBy = "storage_failed", lastRefusal = 403)))
        // A user stop counts as completed even after only 10 ms recorded.
        assertEquals(Verdict("completed", null), RecordingOutcomeClassifier.classify(outcome(recordedMs = 10, stoppedBy = "user")))
        // 60 s of slack at least: 59 min of a 60 min window is clean, a give-up never is.
        assertEquals(Verdict("completed", null), RecordingOutcomeClassifier.classify(outcome(recordedMs = 3_540_000)))
        // Only the why= part of the give-up reason is compared, so the recorded and window figures
        // can change without breaking this check.
        assertEquals("gave_up", RecordingOutcomeClassifier.classify(outcome(gaveUp = true)).failureReason!!.substringAfter("why="))
        // With 65_536 bytes the result is ffmpeg_no_output. With 65_537 bytes it is partial, and
        // 125_500 ms is cut down to window_sec=125.
        assertEquals(Verdict("failed", "ffmpeg_no_output"), StopRecordingDecision.decide(null, 65_536, 1_000))
        assertEquals(Verdict("partial", "window_sec=125;why=interrupted"), StopRecordingDecision.decide(null, 65_537, 125_500))
    }

    @Test
    fun startWindow() {
        // With stopAtMs 0 a start at 5_000 is not missed. With a real stop time, a start is missed
        // only once nowMs reaches it: 4_999 against 5_000 is not missed, 5_000 is.
        assertFalse(StartWindow.missed(nowMs = 5_000, stopAtMs = 0))
        assertFalse(StartWindow.missed(nowMs = 4_999, stopAtMs = 5_000))
        assertTrue(StartWindow.missed(nowMs = 5_000, stopAtMs = 5_000))
    }
}
