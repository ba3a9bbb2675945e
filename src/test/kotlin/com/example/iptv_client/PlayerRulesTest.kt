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
            m.tick(PlaybackHealthMonitor.Sample(s * 1000L, pos, intended = true))
        }
        assertEquals(
            listOf(Action.Detected(8000, "pos", -1), Action.RunStep(Step.RECONNECT), Action.Recovered(Step.RECONNECT, 3000)),
            actions,
        )
        assertEquals(listOf<Any>(30_000L, 1, 1, 0), listOf(m.playMs, m.freezes, m.recoveredByStep[1], m.gaveUpCount))
        // A deliberate pause is never a freeze.
        assertEquals(emptyList<Action>(), (31..60).flatMap { s -> m.tick(PlaybackHealthMonitor.Sample(s * 1000L, pos, intended = false)) })
    }

    @Test
    fun noPictureWatchMeasuresAResumedOpenFromItsOwnPosition() {
        val w = NoPictureWatch()
        w.onOpen(0)
        fun tick(s: Long, pos: Long) = w.tick(NoPictureWatch.Sample(s * 1000, intended = true, ready = true, positionMs = pos,
            renderedFrames = 0, videoSelected = true, surfaceAttached = true, bufferedAheadMs = 0))
        // Opened at 30 s, no frame yet, the playhead still: nothing has advanced.
        assertEquals(List(4) { NoPictureWatch.Action.NONE }, (1L..4).map { tick(it, 30_000) })
        // Then the playhead moves while no frame is rendered: the third second asks for a reset.
        assertEquals(NoPictureWatch.Action.RESET_DECODER, (5L..7).map { tick(it, 26_000 + it * 1000) }.last())
    }

    @Test
    fun preferredSubtitleLanguagesMatchRegionalTags() {
        fun track(lang: String) = Media3PlayerCore.TrackInfo(0, 0, lang, lang, false)
        val ordered = orderTextTracksByLanguage(listOf(track("fr"), track("en_US"), track("el-GR")), parseSubLangCodes("el, EN"))
        assertEquals(listOf("en_US", "el-GR", "fr"), ordered.map { it.language })
    }
}
