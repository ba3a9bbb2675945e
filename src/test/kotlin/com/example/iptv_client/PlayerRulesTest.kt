/*
 * Plain JUnit checks of two player rules: PlaybackHealthMonitor is fed one-second samples the way
 * the player's tick feeds it, and subtitle tracks are ordered by parsed language codes. The
 * monitor test checks the freeze, recovery and give-up counters as well as the actions, and it
 * shows that a deliberate pause never raises an action.
 */
package com.example.iptv_client

import com.example.iptv_client.PlaybackHealthMonitor.Action
import com.example.iptv_client.PlaybackHealthMonitor.Step
import org.junit.Assert.assertEquals
import org.junit.Test

/** The rules the player's jobs rest on, fed the way Media3PlayerCore's tick feeds them. */
class PlayerRulesTest {
    @Test
    fun healthLadderDetectsAFreezeRecoversAndCountsInItsFields() {
        val m = PlaybackHealthMonitor(PlaybackHealthMonitor.ladderFor("live"))
        m.onOpen(0)
        var pos = 0L
        // Plays 16 s, stands still 8 s, then moves again.
        val actions = (1..30).flatMap { s ->
            if (s <= 16 || s >= 25) pos += 1000
            // The position stays at 16 000 during ticks 17 to 24. That makes eight one-second
            // ticks without movement, which matches the 8000 in Detected.
            m.tick(PlaybackHealthMonitor.Sample(s * 1000L, pos, intended = true))
        }
        assertEquals(
            listOf(Action.Detected(8000, "pos", -1), Action.RunStep(Step.RECONNECT), Action.Recovered(Step.RECONNECT, 3000)),
            actions,
        )
        // All 30 s with intended play count toward playMs, and there was one freeze, which one
        // step recovered without any give-up.
        assertEquals(listOf<Any>(30_000L, 1, 1, 0), listOf(m.playMs, m.freezes, m.recoveredByStep[1], m.gaveUpCount))
        // A deliberate pause is never a freeze.
        assertEquals(emptyList<Action>(), (31..60).flatMap { s -> m.tick(PlaybackHealthMonitor.Sample(s * 1000L, pos, intended = false)) })
    }

    @Test
    fun preferredSubtitleLanguagesMatchRegionalTags() {
        fun track(lang: String) = Media3PlayerCore.TrackInfo(0, 0, lang, lang, false)
        // Both matched tracks come before fr, and they keep their input order, en_US before el-GR,
        // even though el is listed first. The underscore and hyphen region tags and the upper-case
        // EN all match.
        val ordered = orderTextTracksByLanguage(listOf(track("fr"), track("en_US"), track("el-GR")), parseSubLangCodes("el, EN"))
        assertEquals(listOf("en_US", "el-GR", "fr"), ordered.map { it.language })
    }
}
