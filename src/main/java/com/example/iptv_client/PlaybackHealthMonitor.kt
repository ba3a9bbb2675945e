package com.example.iptv_client

import java.net.URI
import java.util.Locale

/**
 * Playback health supervision. Catches playback that stays "playing" while
 * neither the position nor the rendered frames advance, and walks a ladder of
 * repair steps with escalating force. A deliberately paused title is never
 * treated as frozen.
 *
 * Everything here is pure state: it is fed periodic [Sample]s and returns
 * [Action]s for the caller to carry out.
 */
class PlaybackHealthMonitor(private val ladder: List<Step>) {

    /** A rung of the repair ladder. [number] is the step number used in the
     * notes ("recovered at step N"); [label] says what ran. */
    enum class Step(val number: Int, val label: String) {
        RECONNECT(1, "reconnect"),
        /** VOD: a second reconnect. */
        RECONNECT_AGAIN(2, "reconnect"),
        /**
         * Shares number 2 with RECONNECT_AGAIN, so both are counted in the same recoveredByStep
         * slot.
         */
        TWIN(2, "twin"),
        REBUILD(3, "rebuild"),
    }

    /** One observation of the player.
     *
     * [expectVideo] gates the frames rule, and [renderedFrames] < 0 means
     * frames are not reported at all; in either case only the position
     * signal is used. */
    data class Sample(
        val nowMs: Long,
        val positionMs: Long,
        /** Whether playback is supposed to be rolling (not deliberately paused). */
        val intended: Boolean,
        val renderedFrames: Int = -1,
        val expectVideo: Boolean = false,
        /** Bytes fetched so far since the current open; -1 unknown. */
        val bytesTotal: Long = -1,
    )

    sealed class Action {
        /** Run this ladder step. */
        data class RunStep(val step: Step) : Action()
        /** A freeze was detected; formatted by [Companion.detectedLine]. */
        data class Detected(val stuckMs: Long, val reason: String, val bytesSinceProgress: Long) : Action()
        data class Recovered(val step: Step, val afterMs: Long) : Action()
        /** The ladder is exhausted — let it rest until real progress. */
        object GaveUp : Action()
    }

    val inLadder: Boolean get() = stepIndex >= 0 && !gaveUp
    val hasGivenUp: Boolean get() = gaveUp
    private var stepIndex = -1
    private var gaveUp = false
    /**
     * The counting array itself, indexed by Step.number: sized for 1..3, slot 0 is never
     * incremented.
     */
    val recoveredByStep = IntArray(4)

    private var openAtMs = 0L
    private var progressSinceOpenMs = 0L
    private var anchorAtMs = 0L
    private var anchorProgressMs = 0L
    // Whether renderedFrames has advanced since the current step window.
    private var framesSinceStep = false
    private var lastPos: Long? = null
    private var lastTickMs: Long? = null
    private var progressSinceStepMs = 0L
    private var frameAnchor = -1
    private var frameAtMs = 0L
    // Start of the current episode, read for the recovered note.
    private var freezeAtMs = 0L
    private var stepAtMs = 0L
    // After a seek, a grace window covers the delivery latency. Inside it
    // the position baseline is rebased so a seek jump never counts as motion.
    private var seekGraceUntilMs = 0L
    // Play-time accounting for periodic health beats.
    var playMs = 0L
        private set
    var freezes = 0
        private set
    var gaveUpCount = 0
        private set
    private var unreportedPlayMs = 0L
    // Byte total at the last position advance.
    private var bytesAtProgress = -1L

    /** New session — fresh open. A new session starts with no episode. */
    fun onOpen(nowMs: Long) {
        openAtMs = nowMs
        progressSinceOpenMs = 0L
        rebase(nowMs)
        seekGraceUntilMs = 0L
        stepIndex = -1
        gaveUp = false
    }

    /** The stream was re-opened by the caller: continue the episode from
     * [step] with this freeze's [freezeAgeMs]. Rebases because the resumed
     * session begins from a new baseline. */
    fun resumeAt(step: Step, nowMs: Long, freezeAgeMs: Long) {
        val i = ladder.indexOf(step)
        // A step that is not on this ladder leaves all state untouched.
        if (i < 0) return
        stepIndex = i
        gaveUp = false
        // Backdates the episode start so "recovered after" includes time before the re-open. A
        // negative age counts as zero.
        freezeAtMs = nowMs - freezeAgeMs.coerceAtLeast(0)
        startStepWindow(nowMs)
        rebase(nowMs)
    }

    /** User seeked / auto-skipped: intent changed, every baseline is void. */
    fun onSeek(nowMs: Long) {
        rebase(nowMs)
        // Inside the ladder a seek restarts the step window, so both the escalation clock and the
        // progress proof start over. Outside it, a 10 s grace suppresses detection instead.
        if (inLadder) startStepWindow(nowMs)
        else seekGraceUntilMs = nowMs + SEEK_GRACE_MS
    }

    /** Play-time delta since the last call. */
    fun takePlayMs(): Long {
        val delta = unreportedPlayMs
        unreportedPlayMs = 0L
        return delta
    }

    fun tick(s: Sample): List<Action> {
        val last = lastTickMs
        lastTickMs = s.nowMs
        // Wall time since the previous tick; never negative.
        val dt = if (last == null) 0L else (s.nowMs - last).coerceAtLeast(0)
        if (!s.intended) {
            // Deliberately paused / handed off: keep known state fresh, run
            // no clocks and no play-time accounting.
            rebase(s.nowMs)
            // rebase also resets lastTickMs, so the paused span never shows up in dt once play
            // resumes.
            if (inLadder) startStepWindow(s.nowMs)
            return emptyList()
        }
        // Caps one tick's play time at 5 s, so a 60 s gap between ticks adds only 5000 ms.
        val tickPlay = dt.coerceAtMost(MAX_TICK_PLAY_MS)
        playMs += tickPlay
        unreportedPlayMs += tickPlay

        val prev = lastPos
        lastPos = s.positionMs
        val delta = if (prev == null) 0L else s.positionMs - prev
        // A move backward of more than 1 s, or forward by more than wall time plus 2 s, is a jump.
        // With dt 1000, a delta of 3500 exceeds 3000 and counts.
        val jumped = prev != null && (delta < -ADVANCE_MS || delta > dt + JUMP_SLACK_MS)
        if (jumped || s.nowMs <= seekGraceUntilMs) {
            // keepPos keeps this position as the baseline, so the next delta is measured from
            // where playback landed.
            rebase(s.nowMs, true)
            return emptyList()
        }

        // Small backward moves, down to -1000, count as no progress rather than a jump.
        val adv = delta.coerceAtLeast(0)
        progressSinceOpenMs += adv
        anchorProgressMs += adv
        progressSinceStepMs += adv
        // The stuck clock re-anchors only after a full second of accumulated advance, so trickling
        // progress still resets it once it adds up.
        if (anchorProgressMs >= ADVANCE_MS) {
            anchorProgressMs = 0L
            anchorAtMs = s.nowMs
            // The byte baseline moves only when position advances.
            bytesAtProgress = s.bytesTotal
        }
        // After a rebase, the first tick seeds the byte baseline.
        if (bytesAtProgress < 0) bytesAtProgress = s.bytesTotal

        // Frame-advance anchor: any change restarts the frame window;
        // stillness ripens it. Only used when frames are reported at all.
        val framesKnown = s.expectVideo && s.renderedFrames >= 0
        if (framesKnown) {
            // Needs an earlier anchor, so the first frame count after a rebase is not taken as
            // motion.
            if (frameAnchor >= 0 && s.renderedFrames > frameAnchor) framesSinceStep = true
            if (s.renderedFrames != frameAnchor) {
                frameAnchor = s.renderedFrames
                frameAtMs = s.nowMs
            }
        } else {
            frameAnchor = -1
            frameAtMs = s.nowMs
        }

        if (gaveUp) {
            // Real progress un-gives-up (and re-arms detection).
            if (progressSinceStepMs >= PROGRESS_MS) {
                gaveUp = false
                stepIndex = -1
            }
            return emptyList()
        }

        if (inLadder) return ladderTick(s, framesKnown)

        // Detection arms only after 1 s of real advance since open and 15 s of wall time. A stream
        // that never starts moving is not reported here.
        if (progressSinceOpenMs < ADVANCE_MS) return emptyList()
        if (s.nowMs - openAtMs < OPEN_GRACE_MS) return emptyList()
        val stuckMs = s.nowMs - anchorAtMs
        val frameStuckMs = if (framesKnown) s.nowMs - frameAtMs else 0L
        val stuck = stuckMs >= STUCK_MS
        val frameStuck = frameStuckMs >= STUCK_MS
        // Reason is "pos" when the position anchor tripped, otherwise "frames".
        if (!stuck && !frameStuck) return emptyList()
        freezes++
        freezeAtMs = s.nowMs
        stepIndex = 0
        startStepWindow(s.nowMs)
        return listOf(
            Action.Detected(
                maxOf(stuckMs, frameStuckMs),
                if (stuck) "pos" else "frames",
                if (s.bytesTotal >= 0 && bytesAtProgress >= 0) s.bytesTotal - bytesAtProgress else -1L,
            ),
            Action.RunStep(ladder[0]),
        )
    }

    private fun ladderTick(s: Sample, framesKnown: Boolean): List<Action> {
        // When frames are reported, recovery also needs a frame advance inside this window, not
        // position alone.
        val proven = !framesKnown || framesSinceStep
        if (progressSinceStepMs >= PROGRESS_MS && proven) {
            val step = ladder[stepIndex]
            val after = s.nowMs - freezeAtMs
            recoveredByStep[step.number]++
            stepIndex = -1
            return listOf(Action.Recovered(step, after))
        }
        // Escalate only once the current step has had its full window.
        if (s.nowMs - stepAtMs < STEP_WINDOW_MS) return emptyList()
        stepIndex++
        return if (stepIndex >= ladder.size) {
            gaveUp = true
            gaveUpCount++
            progressSinceStepMs = 0L
            listOf(Action.GaveUp)
        } else {
            startStepWindow(s.nowMs)
            listOf(Action.RunStep(ladder[stepIndex]))
        }
    }

    private fun startStepWindow(nowMs: Long) {
        stepAtMs = nowMs
        progressSinceStepMs = 0L
        framesSinceStep = false
        // Clearing lastPos makes the first tick of a new window a zero delta, so a re-open's
        // position change is not taken as a jump.
        lastPos = null
    }

    /** Void the progress, byte and frame baselines; unless [keepPos], also
     * the position and tick baselines. */
    private fun rebase(nowMs: Long, keepPos: Boolean = false) {
        if (!keepPos) lastPos = null
        anchorAtMs = nowMs
        anchorProgressMs = 0L
        bytesAtProgress = -1L
        frameAnchor = -1
        frameAtMs = nowMs
        if (!keepPos) lastTickMs = nowMs
    }

    companion object {
        const val STUCK_MS = 8000L
        const val ADVANCE_MS = 1000L
        const val PROGRESS_MS = 2000L
        const val SEEK_GRACE_MS = 10000L
        const val JUMP_SLACK_MS = 2000L
        const val MAX_TICK_PLAY_MS = 5000L
        // Breathing room after an open before any freeze watch runs.
        const val OPEN_GRACE_MS = 15000L
        // A ladder step runs at least a full window before it may escalate.
        const val STEP_WINDOW_MS = 10000L

        val LIVE_LADDER = listOf(Step.RECONNECT, Step.TWIN, Step.REBUILD)
        val MULTIVIEW_LADDER = listOf(Step.RECONNECT, Step.TWIN)
        val VOD_LADDER = listOf(Step.RECONNECT, Step.RECONNECT_AGAIN)

        /** Only remote http(s) URLs are watched; loopback hosts are excluded. */
        fun monitors(url: String): Boolean {
            // Unparseable input is not watched.
            val uri = try { URI(url.trim()) } catch (_: Exception) { return false }
            val scheme = uri.scheme?.lowercase() ?: return false
            if (scheme != "http" && scheme != "https") return false
            val host = uri.host?.lowercase() ?: return false
            // java.net.URI reports IPv6 literals in brackets, so both loopback forms are compared.
            return host != "127.0.0.1" && host != "localhost" && host != "::1" && host != "[::1]"
        }

        /**
         * Locale.US keeps a dot separator, so 8000 ms formats as "8.0".
         */
        private fun secs(ms: Long) = String.format(Locale.US, "%.1f", ms / 1000.0)

        fun detectedLine(d: Action.Detected, bufferedMs: Long, engine: String, kind: String): String =
            "[Health] freeze detected (${d.reason} stuck ${secs(d.stuckMs)} s, buffered $bufferedMs ms" +
            (if (d.bytesSinceProgress >= 0) ", bytes since last progress ${d.bytesSinceProgress}" else "") +
            ", $engine, $kind)"

        fun recoveredLine(r: Action.Recovered): String =
            "[Health] recovered at step ${r.step.number} after ${secs(r.afterMs)} s"

        /**
         * A null or unknown profile gets the live ladder.
         */
        fun ladderFor(profile: String?): List<Step> = when (profile) {
            "multiview" -> MULTIVIEW_LADDER
            "vod" -> VOD_LADDER
            else -> LIVE_LADDER
        }
    }
}
