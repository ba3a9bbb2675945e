/*
 * Plays one on-demand video full screen through a Media3PlayerCore, taking the URL, request
 * headers, sidecar subtitles, resume point, skip segments and caption styling from intent extras,
 * and hands the outcome back as result extras. onCreate builds the core and wires its callbacks,
 * and surfaceCreated starts a 250 ms tick that refreshes the timeline, checks skip and outro
 * windows and writes periodic journal checkpoints. Remote keys and touch feed one debounced scrub
 * path: requestScrub moves a pending target, hold ticks enlarge the step, and commitPendingScrub
 * passes the target to requestSeek, which may finish with an "unseekable" result instead of
 * seeking. Every exit goes through finishWithResult or handOffToLibmpv, which journal the
 * position, set the result, call finish and release the core on a later main-thread turn. All
 * state is touched on the main thread, and the posted runnables are removed on destroy.
 */
package com.example.iptv_client

import android.app.Activity
import android.app.AlertDialog
import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Space
import android.widget.TextView
import android.widget.Toast

import androidx.media3.common.C
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.SubtitleView

import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashSet
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

/**
 * Full-screen VOD player backed by [Media3PlayerCore]: overlay transport
 * controls, audio / subtitle / aspect / A-V sync pickers, skip-intro pill and
 * the outro play-next card. The outcome is returned to the caller as result
 * extras.
 */
class VideoPlayerActivity : Activity(), SurfaceHolder.Callback {
    /**
     * Intent and result keys shared with the caller, timing constants for the scrub, overlay and
     * tick loops, and a static handle to the running instance.
     */
    companion object {
        /**
         * Required: onCreate finishes at once, without setting any result, when this is absent or
         * empty.
         */
        const val EXTRA_URL = "tivra.video.url"
        /**
         * Passed unchanged to the core as its formatHint.
         */
        const val EXTRA_FORMAT_HINT = "tivra.video.format"
        /**
         * Read as a Long that defaults to 0. Only a positive value triggers the initial seek, and
         * the same value becomes the handoff target when the item proves unseekable at its first
         * ready state.
         */
        const val EXTRA_RESUME_POSITION_MS = "tivra.video.resume_ms"
        /**
         * Shown in the overlay title and stored as the title of every journal entry.
         */
        const val EXTRA_TITLE = "tivra.video.title"
        /**
         * A JSON array of objects with url, language, label, mimeType and isDefault; entries
         * without a non-blank url are dropped by parseSidecarSubtitles.
         */
        const val EXTRA_SUBTITLES_JSON = "tivra.video.subtitles_json"
        /** JSON-encoded map of outgoing request headers (e.g. Cookie). */
        const val EXTRA_HEADERS_JSON = "tivra.video.headers_json"
        /**
         * Resume-tracking identity. When key and type are present, the
         * activity journals its position as it ticks. A null progressKey
         * disables journaling.
         */
        const val EXTRA_PROGRESS_KEY = "tivra.video.progress_key"
        /**
         * Must be non-empty, like the key, for journalPosition to record anything; an empty string
         * is treated as absent.
         */
        const val EXTRA_PROGRESS_TYPE = "tivra.video.progress_type"
        /**
         * An absent provider id becomes an empty string rather than null, so journal entries
         * always carry a string here.
         */
        const val EXTRA_PROGRESS_PROVIDER_ID = "tivra.video.progress_provider_id"
        /**
         * Empty values are stored as null.
         */
        const val EXTRA_PROGRESS_PARENT_KEY = "tivra.video.progress_parent_key"
        /**
         * Empty values are stored as null and passed to the journal as the entry's profile.
         */
        const val EXTRA_PROGRESS_PROFILE_ID = "tivra.video.progress_profile_id"

        /** Result extras on RESULT_OK: final position, duration and whether it counts as watched. */
        const val RESULT_FINAL_POSITION_MS = "tivra.video.final_ms"
        /**
         * 0 when the core never reported a positive duration.
         */
        const val RESULT_DURATION_MS = "tivra.video.duration_ms"
        /**
         * True when play-next was chosen, or when the final position is within the last 5000 ms of
         * a known duration.
         */
        const val RESULT_COMPLETED = "tivra.video.completed"
        /** Optional playback-health summary as an int[6]. */
        const val RESULT_HEALTH = "tivra.video.health"

        /**
         * Skip segments as a JSON object with optional "recap", "intro" and
         * "outro" entries, each holding start_ms / end_ms. Null, empty or
         * malformed → no segments.
         */
        const val EXTRA_SKIP_SEGMENTS_JSON = "tivra.video.skip_segments_json"

        /** "auto" | "ask" | "off": auto skips with a toast, ask shows a pill, off never prompts. */
        const val EXTRA_SKIP_MODE = "tivra.video.skip_mode"

        /** Whether a next episode exists; the play-next card only shows when true. */
        const val EXTRA_HAS_NEXT = "tivra.video.has_next"
        /**
         * Title on the play-next card; "Next episode" is shown when it is absent.
         */
        const val EXTRA_NEXT_TITLE = "tivra.video.next_title"

        /** True only when the play-next card's action was picked. */
        const val RESULT_PLAY_NEXT = "tivra.video.play_next"

        /** Machine-readable error code and message; absent when the session ended normally. */
        const val RESULT_ERROR_CODE = "tivra.video.error_code"
        /**
         * The last recorded error message, or an empty string when none was recorded alongside the
         * code.
         */
        const val RESULT_ERROR_MESSAGE = "tivra.video.error_message"

        /** Whether the session ever reached the ready state. */
        const val RESULT_EVER_READY = "tivra.video.ever_ready"
        /**
         * Set by the health callback when the core reports a "gaveUp" event.
         */
        const val ERROR_PLAYBACK_FROZEN = "playback_frozen"

        /** Extras carrying the user's caption styling choices. */
        const val EXTRA_SUB_SIZE = "tivra.video.sub_size"
        /**
         * Background values read by applySubtitleStyle: "Off", "25%", "75%" and "Solid"; anything
         * else uses the default alpha.
         */
        const val EXTRA_SUB_BG = "tivra.video.sub_bg"
        /**
         * Position values "Raised" and "High"; anything else uses the bottom padding.
         */
        const val EXTRA_SUB_POS = "tivra.video.sub_pos"
        /**
         * Preferred subtitle language codes; the first is handed to the core as the initial
         * subtitle language and the whole list orders the subtitle picker.
         */
        const val EXTRA_SUB_LANG_CODES =
            "tivra.video.sub_lang_codes"

        /** Whether the clock is set to always-on. */
        const val EXTRA_SHOW_CLOCK = "tivra.video.show_clock"

        /**
         * Log tag used by every log line in this activity.
         */
        private const val TAG = "TivraVideoActivity"

        /**
         * Countdown length measured from the outro start; checkSkipWindows also caps the deadline
         * at 750 ms before the end.
         */
        private const val NEXT_COUNTDOWN_MS = 10_000L
        /**
         * Step for one arrow tap, the phone's rewind and forward buttons and the media rewind and
         * fast-forward keys.
         */
        private const val SKIP_INCREMENT_MS = 10_000L
        // Hold-to-accelerate: a held arrow ticks every 400 ms and doubles its
        // step each tick up to a 2-minute cap.
        private const val HOLD_SEEK_INTERVAL_MS = 400L
        /**
         * Example ramp: the first tick moves 20 s, then 40 s, 80 s, and 120 s on every tick after
         * that.
         */
        private const val HOLD_SEEK_MAX_STEP_MS = 120_000L
        /**
         * Factor applied to the step after each hold tick, and to the base step when a hold
         * starts.
         */
        private const val HOLD_SEEK_RAMP_MULTIPLIER = 2L
        // Rapid presses debounce to one settle seek after this delay.
        private const val SCRUB_COMMIT_DELAY_MS = 350L
        /**
         * Idle time before the overlay hides; each interaction re-arms it, and hideOverlayRunnable
         * defers while a seek input is in progress.
         */
        private const val OVERLAY_AUTO_HIDE_MS = 8_000L
        /**
         * Shared duration of every fade: overlay strap, center controls, skip pill and play-next
         * card.
         */
        private const val OVERLAY_FADE_MS = 220L
        /**
         * With CHECKPOINT_EVERY_TICKS at 60, a durable checkpoint is written about every 15 s of
         * ticking (60 × 250 ms).
         */
        private const val PROGRESS_UPDATE_INTERVAL_MS = 250L

        /** Progress ticks between durable checkpoints. */
        private const val CHECKPOINT_EVERY_TICKS = 60

        /** The play-next card only acts when the outro starts within this much of the end. */
        private const val MAX_CREDITS_MS = 20L * 60_000L

        /**
         * Volatile because closeCurrent may read it from any thread. It is set in onCreate and
         * cleared in onDestroy only while it still points at this instance, so a newer activity's
         * reference survives an older one's destroy.
         */
        @Volatile
        private var current: VideoPlayerActivity? = null

        /**
         * Returns whether an activity was registered. The finish itself is queued onto that
         * activity's UI thread, so true means a close was scheduled, not that it has happened.
         */
        @JvmStatic
        fun closeCurrent(): Boolean {
            val activity = current ?: return false
            // Goes through finishWithResult, so the caller still receives the position, duration
            // and error extras.
            activity.runOnUiThread { activity.finishWithResult() }
            return true
        }
    }

    // Media3 core
    private var core: Media3PlayerCore? = null
    /**
     * Hosts the progress tick, hold-seek tick, scrub debounce, overlay auto-hide and start-stall
     * watchdog; each must be removed before the core is released.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    // UI views
    private lateinit var surfaceView: SurfaceView
    /**
     * Its aspect ratio, resize mode and scale carry every aspect mode.
     */
    private lateinit var surfaceFrame: AspectRatioFrameLayout
    private lateinit var overlayStrap: View
    private lateinit var titleView: TextView
    private lateinit var streamInfoView: TextView
    private lateinit var positionView: TextView
    private lateinit var durationView: TextView
    private lateinit var seekBar: SeekBar
    private lateinit var playPauseButton: LinearLayout
    private lateinit var playPauseIcon: ImageView
    private lateinit var playPauseLabel: TextView
    private lateinit var audioButton: LinearLayout
    private lateinit var subtitlesButton: LinearLayout
    private lateinit var aspectButton: LinearLayout
    private lateinit var avSyncButton: LinearLayout
    private lateinit var centerControls: View
    private lateinit var centerPlayPauseIcon: ImageView

    /**
     * Mirrors the core's playing callback; togglePlayPause chooses play or pause from this cached
     * value.
     */
    private var isPlaying = false
    /**
     * True during a touch drag on the seek bar; it stops the tick from overwriting the timeline
     * and keeps the overlay from auto-hiding.
     */
    private var userSeeking = false
    private var overlayVisible = false
    /**
     * Overwritten in onCreate from the UI mode before any view is wired.
     */
    private var isTvDevice = true
    /**
     * Video dimensions from onVideoSizeChanged; both stay 0 until the first report, and
     * applyAspectMode leaves the frame ratio untouched while either is 0.
     */
    private var videoWidth = 0
    private var videoHeight = 0
    /**
     * Set once by checkSeekabilityOnce and consulted by requestSeek on every seek.
     */
    private var unseekable = false
    // Clock drawn over the frame; visibility is decided by ClockVisibility.
    private var clockView: TextView? = null
    /**
     * Taken from EXTRA_SHOW_CLOCK in onCreate and passed to ClockVisibility.
     */
    private var clockAlwaysOn = false
    /**
     * A separate handler, so onDestroy can stop the clock loop independently of the player timers.
     */
    private val clockHandler = Handler(Looper.getMainLooper())
    /**
     * Redraws the time in a 12-hour US format and re-posts itself every 30 s until onDestroy
     * removes it, so the display can trail a minute change by up to 30 s.
     */
    private val clockTick = object : Runnable {
        override fun run() {
            clockView?.text = SimpleDateFormat("h:mm a", Locale.US).format(Date())
            clockHandler.postDelayed(this, 30_000L)
        }
    }
    // Seekability is checked once, at the first ready state.
    private var seekabilityChecked = false
    /**
     * Remembered so the first ready state can hand off straight to the resume point when the item
     * is unseekable.
     */
    private var requestedResumeMs = 0L
    // True once playback is being handed off to libmpv.
    private var handingOff = false

    // Skip segments parsed from EXTRA_SKIP_SEGMENTS_JSON.
    private var skipWindows: List<SkipWindow> = emptyList()
    /**
     * The outro drives the play-next card rather than the skip pill, so it is kept apart from
     * skipWindows.
     */
    private var outroWindow: SkipWindow? = null
    /**
     * Lowercased in onCreate; any value other than "auto" or "off" behaves like "ask" in
     * checkSkipWindows.
     */
    private var skipMode = "ask"
    // Kinds already skipped or dismissed; each kind is offered once per activity.
    private val skipHandled = HashSet<String>()

    // Skip pill and play-next card, added as plain views over the content.
    private var skipPill: TextView? = null
    /**
     * The window the visible pill would skip, or null once hidden. Being a data class value, it
     * compares equal on later ticks, which stops the pill being re-shown for the same window.
     */
    private var skipPillWindow: SkipWindow? = null
    /**
     * Kept so each new skip cancels the previous toast instead of queuing behind it.
     */
    private var skipToast: Toast? = null
    private var nextCard: LinearLayout? = null
    private var nextCardButton: TextView? = null
    private var nextCountdownView: TextView? = null
    /**
     * Follows the playback position; nextCardDismissed is the sticky flag that stops the card from
     * ever coming back.
     */
    private var nextCardShowing = false
    private var nextCardDismissed = false
    /**
     * Once true, finishWithResult reports the full duration as the final position and marks the
     * item completed.
     */
    private var playNextChosen = false
    private var hasNext = false
    private var nextTitle: String? = null

    // Aspect mode state (Fit / Zoom / Zoom 2.4:1 / Stretch / 4:3) — cycled by the aspect button.
    private var aspectMode = 0
    /**
     * Kept so a fast series of aspect changes replaces the toast instead of queuing several.
     */
    private var aspectToast: Toast? = null
    /**
     * Stored in journal entries; sendCheckpoint does nothing while it is null.
     */
    private var playbackUrl: String? = null

    // Progress-journal identity.
    private val progressJournal: VodProgressJournal by lazy {
        // Lazy, and journalPosition returns before touching it when no key or type is set, so
        // sessions without journaling never construct it.
        VodProgressJournal(applicationContext)
    }
    private var progressKey: String? = null
    private var progressType: String? = null
    private var progressProviderId: String = ""
    private var progressParentKey: String? = null
    private var progressProfileId: String? = null
    private var progressTitle: String? = null
    /**
     * Progress ticks since the last durable checkpoint; maybeSendCheckpoint resets it to 0 each
     * time it fires.
     */
    private var checkpointTicks = 0

    // Set when the lifecycle paused playback, so resume only restarts what it paused.
    private var pausedByLifecycle = false

    // Periodic UI tick (progress bar, skip windows, durable checkpoint)
    private val progressTickRunnable = object : Runnable {
        // Order per tick: the timeline first, then skip and outro checks, which may finish the
        // activity, then the checkpoint counter.
        override fun run() {
            updateProgressFromPlayer()
            checkSkipWindows()
            maybeSendCheckpoint()
            // Re-posts itself every 250 ms; surfaceDestroyed, releaseCoreAfterFinish and onDestroy
            // remove it.
            mainHandler.postDelayed(this, PROGRESS_UPDATE_INTERVAL_MS)
        }
    }

    // Tick during accelerated hold-seek; each tick scrubs by the current step
    // and then grows the step.
    private var holdSeekStepMs = SKIP_INCREMENT_MS
    private val holdSeekTickRunnable = object : Runnable {
        override fun run() {
            // Releasing the key clears the direction, so a tick already queued at that moment does
            // nothing.
            if (holdSeekDirection == 0) return
            // Tells stopHoldSeek that this was a real hold, so the release commits at once instead
            // of waiting for the debounce.
            holdSeekTicked = true
            requestScrub(holdSeekStepMs * holdSeekDirection)
            // Cancels the debounce that requestScrub has just armed, so nothing is committed
            // mid-hold; the seek lands when the hold ends.
            mainHandler.removeCallbacks(commitScrubRunnable)
            // Example: 20 s becomes 40 s, then 80 s, then 160 s is capped to 120 s.
            holdSeekStepMs =
                (holdSeekStepMs * HOLD_SEEK_RAMP_MULTIPLIER)
                    .coerceAtMost(HOLD_SEEK_MAX_STEP_MS)
            mainHandler.postDelayed(this, HOLD_SEEK_INTERVAL_MS)
        }
    }

    // Pending scrub target (ms). -1 = no pending scrub. requestScrub() updates
    // this; the debounce Runnable commits it to requestSeek() after the settle.
    private var pendingScrubMs = -1L

    // Held arrow direction: +1/-1/0, cleared on release.
    private var holdSeekDirection = 0
    // True once a real hold actually ticked (see holdSeekTickRunnable).
    private var holdSeekTicked = false

    /**
     * Posted by requestScrub and stopHoldSeek; running it commits whatever target is pending.
     */
    private val commitScrubRunnable = Runnable { commitPendingScrub() }

    // Preferred subtitle language codes, in order.
    private var subLangCodes: List<String> = emptyList()

    /**
     * kind is "recap", "intro" or "outro"; parseSkipSegments only builds windows with startMs >= 0
     * and endMs > startMs.
     */
    private data class SkipWindow(val kind: String, val startMs: Long, val endMs: Long)

    // Hides the overlay when idle; while a hold, scrub or drag is in progress
    // it re-arms instead.
    private val hideOverlayRunnable = object : Runnable {
        override fun run() {
            // The overlay may hide only with no held arrow, no pending scrub target and no touch
            // drag.
            val uiAutoHideInputDormant =
                holdSeekDirection == 0 &&
                    pendingScrubMs < 0 &&
                    !userSeeking
            if (uiAutoHideInputDormant) {
                hideOverlay()
            } else {
                // Any active seek input defers the check by another full 8 s instead of hiding the
                // controls underneath it.
                mainHandler.postDelayed(this, OVERLAY_AUTO_HIDE_MS)
            }
        }
    }

    // Start-stall watchdog: polls until the first frame; StartStallDecision
    // decides when to give up and exit.
    private var startStallBaseMs = 0L
    /**
     * Set on the first "ready" state and never cleared; it ends the watchdog and is passed to
     * VodErrorExit for every error decision.
     */
    private var everReady = false
    /**
     * The latest error from the core, the watchdog or the health callback; finishWithResult lets
     * VodErrorExit decide whether it is reported.
     */
    private var lastErrorCode: String? = null
    private var lastErrorMessage: String? = null
    /**
     * Armed once in onCreate and re-posted every second. Each run refreshes the wait hint, stops
     * for good once the core is ready or a frame has rendered, and otherwise asks
     * StartStallDecision, with elapsed time and buffered amount, whether to give up and exit.
     */
    private val startStallTick = object : Runnable {
        override fun run() {
            val c = core ?: return
            refreshStartWaitHint()
            // Returning without re-posting ends the watchdog permanently.
            if (everReady || c.firstFrameRendered) return
            val elapsed = SystemClock.elapsedRealtime() - startStallBaseMs
            if (!StartStallDecision.shouldFire(elapsed, c.firstFrameRendered, c.totalBufferedMs())) {
                // Not time to give up yet: poll again in one second.
                mainHandler.postDelayed(this, START_STALL_POLL_MS)
                return
            }
            c.note("start stall: no data after 45 s")
            // Recorded before the exit so finishWithResult can pass it on through VodErrorExit.
            lastErrorCode = "stall_at_start"
            lastErrorMessage = "no data after 45 s"
            finishWithResult()
        }
    }
    /**
     * An instance property declared after startStallTick; it is read only when the watchdog runs
     * or is armed in onCreate, both after construction.
     */
    private val START_STALL_POLL_MS = 1_000L

    /** Starts accelerating a held arrow in [direction]. */
    private fun startHoldSeek(direction: Int) {
        // A second key-down in the same direction keeps the running ramp; the opposite direction
        // restarts it.
        if (holdSeekDirection == direction) return
        holdSeekDirection = direction
        holdSeekTicked = false
        // The key-down already scrubbed one step, so the first tick moves twice as far.
        holdSeekStepMs = SKIP_INCREMENT_MS * HOLD_SEEK_RAMP_MULTIPLIER
        // Drops the debounce armed by the key-down's scrub; a release before the first tick
        // re-arms it in stopHoldSeek.
        mainHandler.removeCallbacks(commitScrubRunnable)
        // Scrubbing mode stays on for the whole hold; commitPendingScrub turns it off before
        // seeking.
        core?.setScrubbingMode(true)
        // Removing before posting keeps exactly one tick chain alive.
        mainHandler.removeCallbacks(holdSeekTickRunnable)
        mainHandler.postDelayed(holdSeekTickRunnable, HOLD_SEEK_INTERVAL_MS)
    }

    /**
     * Ends a hold.
     *
     * @param flushNow true = commit the pending scrub immediately; false = a
     *        plain tap keeps its debounce, while a hold that ticked commits now.
     */
    private fun stopHoldSeek(flushNow: Boolean = true) {
        // Captured before the reset below clears it.
        val heldTick = holdSeekTicked
        holdSeekTicked = false
        holdSeekDirection = 0
        holdSeekStepMs = SKIP_INCREMENT_MS
        mainHandler.removeCallbacks(holdSeekTickRunnable)
        // Nothing to commit unless a target is pending.
        if (pendingScrubMs >= 0L) {
            mainHandler.removeCallbacks(commitScrubRunnable)
            // A tap released before the first tick re-arms the 350 ms debounce, so quick
            // successive taps add up to one seek; a hold that ticked, or a forced stop, seeks at
            // once.
            if (!flushNow && !heldTick) {
                mainHandler.postDelayed(commitScrubRunnable, SCRUB_COMMIT_DELAY_MS)
            } else {
                commitPendingScrub()
            }
        }
        // Keeps the strap up for another 8 s after the hold ends.
        if (overlayVisible) resetAutoHideTimer()
    }

    /** Moves the pending scrub target by [deltaMs] and re-arms the debounce. */
    private fun requestScrub(deltaMs: Long) {
        val c = core ?: return
        val dur = c.durationMs()
        // Building on the pending target lets rapid presses add up rather than each starting from
        // the lagging player position. Example: at 60 s, three right taps inside 350 ms give 70,
        // 80 and 90 s and one seek to 90 s.
        val base = if (pendingScrubMs >= 0L) pendingScrubMs else c.positionMs()
        var target = base + deltaMs
        // Clamped at 0; with no known duration (0 or less) there is no upper clamp.
        if (target < 0) target = 0
        if (dur > 0 && target > dur) target = dur
        pendingScrubMs = target
        // The timeline tracks the pending target immediately.
        if (dur > 0) {
            val frac = target.toFloat() / dur.toFloat()
            // Example with a bar maximum of 1000: a 90 s target in a 600 s video sets progress to
            // 150.
            seekBar.progress = (frac * seekBar.max).toInt()
        }
        positionView.text = formatTime(target)
        // Each call pushes the commit another 350 ms out.
        mainHandler.removeCallbacks(commitScrubRunnable)
        mainHandler.postDelayed(commitScrubRunnable, SCRUB_COMMIT_DELAY_MS)
    }

    private fun commitPendingScrub() {
        val target = pendingScrubMs
        // Cleared before seeking so the next tick follows the player again; a negative value means
        // nothing was pending and scrubbing mode is left as it is.
        pendingScrubMs = -1L
        if (target < 0L) return
        Log.d(TAG, "commitPendingScrub target=${target}ms")
        // Scrubbing mode ends before the seek is issued.
        core?.setScrubbingMode(false)
        requestSeek(target)
    }

    /**
     * Builds the request-header map from [EXTRA_HEADERS_JSON].
     *
     * The wire format is a JSON object of header-name to header-value.
     * Absent or malformed payloads yield an empty map.
     */
    private fun parseRequestHeaders(json: String?): Map<String, String> {
        // Null or empty input returns without attempting a parse.
        if (json.isNullOrEmpty()) return emptyMap()
        return try {
            val obj = JSONObject(json)
            val map = mutableMapOf<String, String>()
            val keys = obj.keys()
            while (keys.hasNext()) {
                val k = keys.next()
                // Non-string JSON values come back as their string form; entries with an empty
                // name or value are skipped.
                val v = obj.optString(k, "")
                if (k.isNotEmpty() && v.isNotEmpty()) map[k] = v
            }
            map
        } catch (e: Exception) {
            Log.w(TAG, "bad headers extra: $e")
            emptyMap()
        }
    }

    /** Parses the sidecar subtitle JSON array. */
    private fun parseSidecarSubtitles(json: String?): List<Media3PlayerCore.SidecarSubtitle> {
        // Null or blank input gives no sidecar subtitles.
        if (json.isNullOrBlank()) return emptyList()
        return try {
            val arr = JSONArray(json)
            val out = mutableListOf<Media3PlayerCore.SidecarSubtitle>()
            for (i in 0 until arr.length()) {
                // Array elements that are not objects are skipped.
                val obj = arr.optJSONObject(i) ?: continue
                // url is the only required field; the other fields become null when blank.
                val url = obj.optString("url").takeIf { it.isNotBlank() } ?: continue
                out.add(
                    Media3PlayerCore.SidecarSubtitle(
                        url = url,
                        language = obj.optString("language").takeIf { it.isNotBlank() },
                        label = obj.optString("label").takeIf { it.isNotBlank() },
                        mimeType = obj.optString("mimeType").takeIf { it.isNotBlank() },
                        isDefault = obj.optBoolean("isDefault", false),
                    ),
                )
            }
            out
        } catch (e: Exception) {
            Log.w(TAG, "parseSidecarSubtitles: malformed JSON, ignoring", e)
            emptyList()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The title feature has to be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Detect TV at runtime so only phones are locked to landscape.
        val uiManager = getSystemService(UI_MODE_SERVICE) as UiModeManager
        // TV is detected from the current UI mode; every other mode counts as a phone.
        isTvDevice = uiManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
        if (!isTvDevice) {
            // Only non-TV devices are locked to sensor landscape.
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        }
        // Immersive sticky full screen with hidden navigation, applied before the content view is
        // set.
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION

        super.onCreate(savedInstanceState)
        // Registered before any early finish, so closeCurrent can reach this instance; onDestroy
        // clears it.
        current = this
        setContentView(R.layout.activity_video_player)

        // Bind to views
        surfaceView = findViewById(R.id.video_surface)
        surfaceFrame = findViewById(R.id.video_surface_frame)
        overlayStrap = findViewById(R.id.overlay_strap)
        titleView = findViewById(R.id.overlay_title)
        streamInfoView = findViewById(R.id.overlay_stream_info)
        positionView = findViewById(R.id.overlay_position)
        durationView = findViewById(R.id.overlay_duration)
        seekBar = findViewById(R.id.overlay_seekbar)
        playPauseButton = findViewById(R.id.overlay_play_pause)
        playPauseIcon = findViewById(R.id.overlay_play_pause_icon)
        playPauseLabel = findViewById(R.id.overlay_play_pause_label)
        audioButton = findViewById(R.id.overlay_audio)
        subtitlesButton = findViewById(R.id.overlay_subtitles)
        aspectButton = findViewById(R.id.overlay_aspect)
        avSyncButton = findViewById(R.id.overlay_av_sync)
        centerControls = findViewById(R.id.center_controls)
        centerPlayPauseIcon = findViewById(R.id.center_play_pause_icon)
        // The on-screen center buttons are wired only off TV; showOverlay likewise fades them in
        // only off TV.
        if (!isTvDevice) {
            // Phone has no physical remote — wire the on-screen buttons.
            findViewById<View>(R.id.center_rewind10).setOnClickListener {
                // Both skip buttons use the debounced scrub path, so quick taps add up to one
                // seek.
                skipRelative(-SKIP_INCREMENT_MS)
                resetAutoHideTimer()
            }
            findViewById<View>(R.id.center_forward10).setOnClickListener {
                skipRelative(SKIP_INCREMENT_MS)
                resetAutoHideTimer()
            }
            findViewById<View>(R.id.center_play_pause).setOnClickListener {
                togglePlayPause()
                resetAutoHideTimer()
            }
        }

        // Wire surface
        surfaceView.holder.addCallback(this)

        // Touch anywhere on the video surface or container toggles overlay.
        surfaceFrame.setOnClickListener {
            // Taps on the video frame toggle the strap.
            if (overlayVisible) hideOverlay() else showOverlay()
        }
        // Taps on the root outside the frame toggle it too.
        findViewById<View>(R.id.player_root).setOnClickListener {
            if (overlayVisible) hideOverlay() else showOverlay()
        }

        // Read intent extras
        val url = intent.getStringExtra(EXTRA_URL)
        val formatHint = intent.getStringExtra(EXTRA_FORMAT_HINT)
        // Defaults to 0, meaning start from the beginning.
        val resumeMs = intent.getLongExtra(EXTRA_RESUME_POSITION_MS, 0L)
        val title = intent.getStringExtra(EXTRA_TITLE)
        val subtitlesJson = intent.getStringExtra(EXTRA_SUBTITLES_JSON)
        // Parsed before the core is built, because the core takes the list at construction.
        val subtitles = parseSidecarSubtitles(subtitlesJson)
        subLangCodes = parseSubLangCodes(intent.getStringExtra(EXTRA_SUB_LANG_CODES))
        val requestHeaders = parseRequestHeaders(intent.getStringExtra(EXTRA_HEADERS_JSON))
        // Kept for journal entries and checkpoints.
        playbackUrl = url

        // Resume-tracking extras (all optional)
        progressKey =
            intent.getStringExtra(EXTRA_PROGRESS_KEY)
                ?.takeIf { it.isNotEmpty() }
        // Same empty-as-null rule as the key; both must be set for journaling.
        progressType =
            intent.getStringExtra(EXTRA_PROGRESS_TYPE)
                ?.takeIf { it.isNotEmpty() }
        // orEmpty turns a missing provider id into "".
        progressProviderId = intent.getStringExtra(EXTRA_PROGRESS_PROVIDER_ID).orEmpty()
        progressParentKey =
            intent.getStringExtra(EXTRA_PROGRESS_PARENT_KEY)?.takeIf { it.isNotEmpty() }
        progressProfileId =
            intent.getStringExtra(EXTRA_PROGRESS_PROFILE_ID)?.takeIf { it.isNotEmpty() }
        progressTitle = title

        // Skip-intro extras — parsed before any tick can fire.
        parseSkipSegments(intent.getStringExtra(EXTRA_SKIP_SEGMENTS_JSON))
        // Lowercased so the comparisons with "auto" and "off" ignore case; missing means "ask".
        skipMode = (intent.getStringExtra(EXTRA_SKIP_MODE) ?: "ask").lowercase()
        // False by default, which keeps the play-next card from ever appearing.
        hasNext = intent.getBooleanExtra(EXTRA_HAS_NEXT, false)
        nextTitle = intent.getStringExtra(EXTRA_NEXT_TITLE)
        Log.i(
            TAG,
            "skip-intro: mode=$skipMode windows=$skipWindows outro=$outroWindow " +
                "hasNext=$hasNext next=$nextTitle",
        )

        // Read before installClock so the first updateClock already knows the setting.
        clockAlwaysOn = intent.getBooleanExtra(EXTRA_SHOW_CLOCK, false)
        // Runs before the core exists, so the first visibility check sees no core and treats
        // playback as not user-paused.
        installClock()

        // Apply caption styling from intent extras before the engine starts.
        applySubtitleStyle()

        Log.i(
            TAG,
            "onCreate url=$url format=$formatHint resumeMs=$resumeMs title=$title " +
                "subtitles=${subtitles.size}",
        )

        // A missing title shows as an empty string.
        titleView.text = title ?: ""

        // Init Media3 core.
        if (url == null || url.isEmpty()) {
            // No result is set on this path, so the caller receives the default cancelled result.
            Log.w(TAG, "onCreate: no url extra, finishing")
            finish()
            return
        }

        // The callbacks update UI state directly, while every exit they trigger is posted to
        // mainHandler rather than run inside the callback.
        core =
            Media3PlayerCore(
                applicationContext,
                initialUrl = url,
                formatHint = formatHint,
                contextLabel = "vod",
                onStateChanged = { state ->
                    Log.d(TAG, "core state=$state")
                    if (state == "ready") {
                        // Ready ends the watchdog, hides the wait hint, refreshes the stream chip
                        // and runs the one-time seekability check, which may itself finish the
                        // activity.
                        everReady = true
                        setStartWaitHint(false)
                        refreshStreamInfo()
                        checkSeekabilityOnce()
                    }
                    if (state == "ended") {
                        // A natural end finishes with the current position, which finishWithResult
                        // will usually count as completed.
                        mainHandler.post { finishWithResult() }
                    }
                },
                onIsPlayingChanged = { playing ->
                    isPlaying = playing
                    playPauseIcon.setImageResource(
                        if (playing) R.drawable.ic_pause_rounded else R.drawable.ic_play_rounded,
                    )
                    playPauseLabel.text = if (playing) "Pause" else "Play"
                    centerPlayPauseIcon.setImageResource(
                        if (playing) R.drawable.ic_pause_rounded else R.drawable.ic_play_rounded,
                    )
                    updateClock()
                },
                onError = { code, message ->
                    Log.w(
                        TAG,
                        "core error code=$code message=$message",
                    )
                    lastErrorCode = code
                    lastErrorMessage = message
                    if (VodErrorExit.shouldFinish(code, everReady)) {
                        // VodErrorExit decides from the code and everReady whether this error ends
                        // the session; otherwise it is only recorded and may be reported at a
                        // later exit.
                        Log.w(TAG, "player error (everReady=$everReady) — returning to Dart")
                        mainHandler.post {
                            // The isFinishing check skips a second exit when another path has
                            // already finished.
                            if (!isFinishing)
                                finishWithResult()
                        }
                    }
                },
                onVideoSizeChanged = { w, h ->
                    videoWidth = w
                    videoHeight = h
                    applyAspectMode()
                    refreshStreamInfo()
                },
                subtitles = subtitles,
                initialSubtitleLanguage = subLangCodes.firstOrNull(),
                vodHttpTimeouts = true,
                requestHeaders = requestHeaders,
            ).also { c ->
                // The reconnect engine gave up: exit with a frozen-playback error.
                c.onHealth = { m ->
                    if (m["kind"] == "gaveUp" && !isFinishing) {
                        // Only the "gaveUp" health event acts; every other health message is
                        // ignored here.
                        lastErrorCode = ERROR_PLAYBACK_FROZEN
                        lastErrorMessage = "picture stopped advancing; reconnects did not help"
                        mainHandler.post {
                            if (!isFinishing) finishWithResult()
                        }
                    }
                }
            }

        // Detached again in releaseCoreAfterFinish and onDestroy before the core is released.
        core?.attachSubtitleView(findViewById<SubtitleView>(R.id.subtitle_view))

        // Arm the start-stall watchdog.
        startStallBaseMs = SystemClock.elapsedRealtime()
        mainHandler.postDelayed(startStallTick, START_STALL_POLL_MS)

        // Seek to the resume position AFTER we have a core.
        requestedResumeMs = resumeMs
        // The resume seek goes straight to the core, not through requestSeek, because seekability
        // is not known until the first ready state.
        if (resumeMs > 0) {
            Log.i(TAG, "seeking to resume position $resumeMs ms")
            core?.seekTo(resumeMs)
        }

        // Controls are wired only after the core exists; showOverlay then arms the auto-hide
        // timer.
        wireOverlayControls()
        showOverlay()
    }

    /** Applies the chosen subtitle size, background, and position to the
     *  platform SubtitleView. Skip when all values are the defaults so
     *  users who haven't touched the settings see no change. */
    private fun applySubtitleStyle() {
        // Returns quietly when the layout has no subtitle view.
        val sv = findViewById<SubtitleView>(R.id.subtitle_view) ?: return
        val size = intent.getStringExtra(EXTRA_SUB_SIZE) ?: "Medium"
        val bg = intent.getStringExtra(EXTRA_SUB_BG) ?: "Default"
        val pos = intent.getStringExtra(EXTRA_SUB_POS) ?: "Bottom"

        // Skip if everything is at defaults — no point installing a custom
        // CaptionStyle for no effect.
        if (size == "Medium" && bg == "Default" && pos == "Bottom") return

        // Once any choice differs from the defaults, styles and font sizes embedded in the stream
        // are switched off so the chosen style takes effect.
        sv.setApplyEmbeddedStyles(false)
        sv.setApplyEmbeddedFontSizes(false)

        // Font size as FractionalTextSize (0..1, fraction of surface height).
        val textSize = when (size) {
            "Small" -> 0.045f
            "Extra large" -> 0.082f
            "Large" -> 0.067f
            else -> 0.0533f // Medium (default)
        }
        // Unrecognised size strings fall back to the Medium fraction.
        sv.setFractionalTextSize(textSize)

        // Background opacity via CaptionStyleCompat background color.
        val bgAlpha = when (bg) {
            "Off" -> 0x00
            "25%" -> 0x40
            "75%" -> 0xBF
            "Solid" -> 0xFF
            else -> 0x80 // Default 50%
        }
        // White text with no edge, on a black background whose alpha comes from the chosen
        // setting.
        val captionStyle = androidx.media3.ui.CaptionStyleCompat(
            android.graphics.Color.WHITE,                        // foreground
            android.graphics.Color.argb(bgAlpha, 0, 0, 0),      // background
            androidx.media3.ui.CaptionStyleCompat.EDGE_TYPE_NONE, // edge type
            if (bgAlpha == 0) 1 else 0,                          // window
            android.graphics.Color.BLACK,                        // edge color
            null,                                                // typeface
        )
        sv.setStyle(captionStyle)

        // Bottom padding fraction for vertical position (0..1, higher = further from bottom).
        val bottomFraction = when (pos) {
            "Raised" -> 0.14f
            "High" -> 0.35f
            else -> 0.02f // Bottom (default)
        }
        // Unrecognised position strings fall back to the Bottom fraction.
        sv.setBottomPaddingFraction(bottomFraction)

        Log.i(TAG, "subtitle style applied size=$size bg=$bg pos=$pos")
    }

    private fun installClock() {
        // Density converts the dp margins and shadow radius into pixels.
        val d = resources.displayMetrics.density
        val view =
            TextView(this).apply {
                setTextColor(0xFFF2F6F9.toInt())
                textSize = 18f
                typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                // Shadow radius is 8 × density / 2 pixels, centred under the text.
                setShadowLayer(8f * d / 2f, 0f, 0f, 0xCC000000.toInt())
            }
        addContentView(
            view,
            FrameLayout
                .LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.TOP or Gravity.END,
                ).apply {
                    topMargin = (18 * d).toInt()
                    rightMargin = (24 * d).toInt()
                },
        )
        // Stored so updateClock and clockTick can reach it; onDestroy nulls it.
        clockView = view
        // Renders the time now and starts the 30 s refresh loop.
        clockTick.run()
        // Sets the initial visibility from the extras and the current overlay state.
        updateClock()
    }

    private fun updateClock() {
        // Called whenever the overlay shows or hides and whenever the playing state changes, so
        // visibility follows both.
        clockView?.visibility =
            if (
                ClockVisibility.visible(
                    clockAlwaysOn,
                    overlayVisible,
                    core?.isUserPaused() == true,
                )
            ) {
                View.VISIBLE
            } else {
                View.GONE
            }
    }

    /** Shows or hides the "still waiting" hint while no frame has arrived yet. */
    private fun refreshStartWaitHint() {
        // A missing core counts as ready, so the hint never shows without one.
        val c = core
        val ready = everReady || c == null || c.firstFrameRendered
        // Measured from the watchdog baseline set in onCreate.
        val waitedMs = SystemClock.elapsedRealtime() - startStallBaseMs
        setStartWaitHint(
            StartWaitHint.shouldShow(waitedMs, ready, overlayVisible),
        )
    }

    private fun setStartWaitHint(visible: Boolean) {
        // Returns quietly when the layout has no hint view.
        val v = findViewById<TextView>(R.id.start_wait_hint) ?: return
        val want = if (visible) View.VISIBLE else View.GONE
        // The view is touched only on a change, so the text is set and the core note logged once
        // per appearance.
        if (v.visibility != want) {
            if (visible) {
                v.text = "Still waiting for your provider… Press BACK to cancel"
                core?.note("start wait hint shown")
            }
            v.visibility = want
        }
    }

    override fun onDestroy() {
        // Timers go first so none of them runs against the core released below.
        mainHandler.removeCallbacks(startStallTick)
        clockHandler.removeCallbacks(clockTick)
        clockView = null
        // Cleared only if no newer instance has replaced this one.
        if (current === this) current = null
        Log.i(TAG, "onDestroy releasing core")
        mainHandler.removeCallbacks(hideOverlayRunnable)
        mainHandler.removeCallbacks(progressTickRunnable)
        mainHandler.removeCallbacks(commitScrubRunnable)
        // With the default flushNow, a pending scrub target is still sent to the core here, just
        // before release.
        stopHoldSeek()
        core?.attachSubtitleView(null)
        core?.release("onDestroy")
        // Nulling the core makes later runnables that read it return early.
        core = null
        super.onDestroy()
    }

    // =========================================================================
    // SurfaceHolder.Callback
    // =========================================================================

    override fun surfaceCreated(holder: SurfaceHolder) {
        Log.i(TAG, "surfaceCreated — attaching surface to core")
        // The tick loop starts only once a surface exists and stops again when it is destroyed.
        core?.attachSurface(holder.surface)
        // Start the UI refresh loop only after the surface exists.
        mainHandler.postDelayed(progressTickRunnable, PROGRESS_UPDATE_INTERVAL_MS)
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        // Size and format changes need no action; the frame layout handles sizing.
        Log.d(TAG, "surfaceChanged ${width}x$height format=$format")
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        Log.i(TAG, "surfaceDestroyed — detaching surface from core")
        // The tick stops before the surface is detached; a new surface restarts it in
        // surfaceCreated.
        mainHandler.removeCallbacks(progressTickRunnable)
        core?.detachSurface()
    }

    // =========================================================================
    // Overlay controls
    // =========================================================================

    private fun wireOverlayControls() {
        playPauseButton.setOnClickListener {
            togglePlayPause()
            resetAutoHideTimer()
        }
        // UP moves focus from play/pause to the seek bar; DOWN is consumed because this is already
        // the bottom row.
        playPauseButton.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_UP -> {
                    seekBar.requestFocus()
                    resetAutoHideTimer()
                    true
                }
                KeyEvent.KEYCODE_DPAD_DOWN -> true // already at the bottom row
                else -> false
            }
        }
        // Each bottom-row button shares the same click and arrow wiring and re-arms the auto-hide
        // timer.
        wireControlButton(audioButton) { showAudioTrackDialog() }
        wireControlButton(subtitlesButton) { showSubtitleTrackDialog() }
        wireControlButton(aspectButton) { cycleAspectMode() }
        wireControlButton(avSyncButton) { showAvSyncDialog() }
        seekBar.setOnSeekBarChangeListener(
            object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(sb: SeekBar, progress: Int, fromUser: Boolean) {
                    // Programmatic progress changes from the tick or requestScrub are ignored;
                    // only user drags update the label.
                    if (!fromUser) return
                    val dur = core?.durationMs() ?: 0L
                    if (dur > 0) {
                        // Multiplying before dividing keeps precision. Example: progress 250 of
                        // 1000 on a 600,000 ms video gives 150,000 ms, shown as "2:30".
                        val targetMs = progress.toLong() * dur / seekBar.max
                        positionView.text = formatTime(targetMs)
                    }
                }

                // Marks the drag so the tick leaves the bar alone and the overlay stays up.
                override fun onStartTrackingTouch(sb: SeekBar) {
                    userSeeking = true
                    core?.setScrubbingMode(true)
                    resetAutoHideTimer()
                }

                override fun onStopTrackingTouch(sb: SeekBar) {
                    val dur = core?.durationMs() ?: 0L
                    // Scrubbing mode ends before the seek, even when no seek follows.
                    core?.setScrubbingMode(false)
                    if (dur > 0) {
                        // With no known duration the drag ends without seeking.
                        val targetMs = seekBar.progress.toLong() * dur / seekBar.max
                        requestSeek(targetMs)
                    }
                    userSeeking = false
                    resetAutoHideTimer()
                }
            },
        )

        // D-pad control for SeekBar
        seekBar.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_UP) {
                // Releasing an arrow ends the hold tap-aware: a short tap keeps its debounce, a
                // real hold commits now.
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    stopHoldSeek(flushNow = false)
                    return@setOnKeyListener true
                }
                return@setOnKeyListener false
            }
            // Every other non-down action is passed through.
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false

            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    // Auto-repeat key-downs are swallowed; acceleration comes from
                    // holdSeekTickRunnable, not the key repeat rate.
                    if (event.repeatCount > 0) return@setOnKeyListener true
                    if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                        // The first press moves 10 s at once, then arms the hold ramp.
                        requestScrub(-SKIP_INCREMENT_MS)
                        startHoldSeek(-1)
                    } else {
                        requestScrub(SKIP_INCREMENT_MS)
                        startHoldSeek(1)
                    }
                    resetAutoHideTimer()
                    true
                }
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    // UP or DOWN during a hold commits the target at once instead of moving focus.
                    if (holdSeekDirection != 0) {
                        stopHoldSeek()
                        resetAutoHideTimer()
                        return@setOnKeyListener true
                    }
                    // Without a hold, DOWN moves focus to the play/pause button.
                    playPauseButton.requestFocus()
                    resetAutoHideTimer()
                    true
                }
                KeyEvent.KEYCODE_DPAD_UP -> {
                    if (holdSeekDirection != 0) {
                        stopHoldSeek()
                        resetAutoHideTimer()
                        return@setOnKeyListener true
                    }
                    // Returning false lets the default focus search handle UP from the top row.
                    false // already at the top row
                }
                // Select on the seek bar toggles playback.
                KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                    togglePlayPause()
                    resetAutoHideTimer()
                    true
                }
                else -> false
            }
        }
    }

    private fun togglePlayPause() {
        // Decides from the cached isPlaying, which updates only when the core's callback arrives.
        val c = core ?: return
        if (isPlaying) c.pause() else c.play()
    }

    /** Shared click / UP-arrow wiring for every control button on the bottom row. */
    private fun wireControlButton(button: LinearLayout, onSelect: () -> Unit) {
        // Clicks run the action and then re-arm the auto-hide timer.
        button.setOnClickListener {
            Log.i(TAG, "control button clicked: id=${resources.getResourceEntryName(button.id)}")
            onSelect()
            resetAutoHideTimer()
        }
        // UP arrow moves focus from this button up to the seekbar; DOWN is consumed.
        button.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_UP -> {
                    seekBar.requestFocus()
                    resetAutoHideTimer()
                    true
                }
                // DOWN is consumed so focus never leaves the bottom row downwards.
                KeyEvent.KEYCODE_DPAD_DOWN -> true
                else -> false
            }
        }
    }

    /** Cycles Fit → Zoom → Zoom 2.4:1 → Stretch → 4:3 → … and confirms with a toast. */
    private fun cycleAspectMode() {
        // Modulo 5 wraps 4:3 back to Fit.
        aspectMode = (aspectMode + 1) % 5
        val label =
            when (aspectMode) {
                1 -> "Zoom"
                2 -> "Zoom 2.4:1"
                3 -> "Stretch"
                4 -> "4:3"
                else -> "Fit"
            }
        // Applied before the toast confirms the new label.
        applyAspectMode()
        // Cancels the previous toast so only the latest label shows.
        aspectToast?.cancel()
        aspectToast = Toast.makeText(this, "Aspect: $label", Toast.LENGTH_SHORT).also { it.show() }
    }

    /**
     * Also runs on every video size change, so the chosen mode survives a size change.
     */
    private fun applyAspectMode() {
        // 4:3 forces the ratio; other modes use the source ratio once known, otherwise the frame
        // keeps its current ratio.
        if (aspectMode == 4) {
            // 4:3 — force the frame to 4:3 regardless of the source.
            surfaceFrame.setAspectRatio(4f / 3f)
        } else if (videoWidth > 0 && videoHeight > 0) {
            // Example: 1920×1080 gives a ratio of about 1.778.
            surfaceFrame.setAspectRatio(videoWidth / videoHeight.toFloat())
        }
        // The surface itself is never scaled; zoom is applied to the frame below.
        surfaceView.scaleX = 1f
        surfaceView.scaleY = 1f
        // Stretch fills the screen; every other mode fits.
        surfaceFrame.setResizeMode(
            when (aspectMode) {
                // Stretch fills the screen; every other mode fits.
                3 -> AspectRatioFrameLayout.RESIZE_MODE_FILL
                else -> AspectRatioFrameLayout.RESIZE_MODE_FIT
            },
        )
        // The zoom modes scale the whole frame up; the overflow is cropped.
        val squeeze =
            when (aspectMode) {
                1 -> 1.15f // Zoom
                2 -> 1.344f // Zoom 2.4:1
                else -> 1f
            }
        // Both axes get the same factor, so zoom keeps the frame's ratio.
        surfaceFrame.scaleX = squeeze
        surfaceFrame.scaleY = squeeze
        Log.d(TAG, "aspect mode=$aspectMode video=${videoWidth}x$videoHeight scale=$squeeze")
    }

    private fun showAudioTrackDialog() {
        // A missing core is treated like a stream with no audio tracks.
        val tracks = core?.audioTracks() ?: emptyList()
        if (tracks.isEmpty()) {
            Toast.makeText(this, "No audio tracks available", Toast.LENGTH_SHORT).show()
            return
        }
        val labels = tracks.map { it.label }
        // With no track marked selected, the first row is checked.
        val checkedIdx = tracks.indexOfFirst { it.isSelected }.coerceAtLeast(0)

        // Themed dialog with dot selection indicator.
        val adapter =
            TrackArrayAdapter(this, labels, checkedIdx)
        AlertDialog
            .Builder(this, R.style.TivraDialog)
            .setTitle("Audio")
            .setSingleChoiceItems(adapter, checkedIdx) { dialog, which ->
                val chosen = tracks[which]
                // which indexes tracks directly because the labels were built from the same list
                // in the same order.
                core?.selectTrack(C.TRACK_TYPE_AUDIO, chosen.groupIndex, chosen.trackIndex)
                Log.i(TAG, "audio track picked: ${chosen.label}")
                dialog.dismiss()
                resetAutoHideTimer()
            }.setNegativeButton("Cancel") { dialog, _ ->
                dialog.dismiss()
                resetAutoHideTimer()
            }.show()
    }

    /** Audio/video sync offset picker; the chosen value is stored in AudioOffset. */
    private fun showAvSyncDialog() {
        // Each offset picked is stored with AudioOffset.set, forwarded through the plugin's offset
        // notification and logged, and the overlay timer is re-armed.
        val dialog = AvSyncDialog(this, AudioOffset.offsetMs, 0) { ms ->
            AudioOffset.set(ms)
            TivraMedia3Plugin.notifyAudioOffsetChanged(ms)
            Log.i(TAG, "audio offset ${AudioOffset.label(ms)}")
            resetAutoHideTimer()
        }
        // Dismissal returns focus to the sync button so remote navigation resumes there.
        dialog.dialog.setOnDismissListener {
            avSyncButton.requestFocus()
            resetAutoHideTimer()
        }
        dialog.show()
    }

    private fun showSubtitleTrackDialog() {
        // Build the ordered list once so picked indexes match labels.
        val coreTracks = core?.textTracks() ?: emptyList()
        // Ordered once up front so every picked row index maps back to the right track.
        val tracks = orderTextTracksByLanguage(coreTracks, subLangCodes)
        // A missing core counts as subtitles disabled, so Off is checked.
        val subsDisabled = core?.areTextTracksDisabled() ?: true

        // Row 0 is always Off; track rows are shifted by one.
        val labels = mutableListOf("Off")
        labels.addAll(tracks.map { it.label })

        // Example: with subtitles on and the selected track at ordered index 2, row 3 is checked;
        // with subtitles on but no track selected, -1 + 1 checks the Off row.
        val checkedIdx = if (subsDisabled) 0 else (tracks.indexOfFirst { it.isSelected }.takeIf { it >= 0 } ?: -1) + 1

        // Themed dialog with dot selection indicator.
        val adapter =
            TrackArrayAdapter(this, labels, checkedIdx)
        AlertDialog
            .Builder(this, R.style.TivraDialog)
            .setTitle("Subtitles")
            .setSingleChoiceItems(adapter, checkedIdx) { dialog, which ->
                if (which == 0) {
                    // Off disables the whole text track type instead of deselecting one track.
                    core?.disableTrackType(C.TRACK_TYPE_TEXT)
                    Log.i(TAG, "subtitles disabled")
                } else {
                    // Shifts back by one to skip the Off row.
                    val chosen = tracks[which - 1]
                    core?.selectTrack(
                        C.TRACK_TYPE_TEXT,
                        chosen.groupIndex,
                        chosen.trackIndex,
                    )
                    Log.i(TAG, "subtitle track picked: ${chosen.label}")
                }
                dialog.dismiss()
                resetAutoHideTimer()
            }.setNegativeButton("Cancel") { dialog, _ ->
                dialog.dismiss()
                resetAutoHideTimer()
            }.show()

    }

    // =========================================================================
    // Progress journal
    // =========================================================================

    /** Sends a durable checkpoint every [CHECKPOINT_EVERY_TICKS] progress ticks. */
    private fun maybeSendCheckpoint() {
        // Pre-increment: the 60th tick since the last checkpoint fires, then the count restarts
        // from 0.
        if (++checkpointTicks < CHECKPOINT_EVERY_TICKS) return
        checkpointTicks = 0
        sendCheckpoint()
    }

    /** Journals the live position and notifies the plugin of the checkpoint. */
    private fun sendCheckpoint() {
        // Returns without a URL or core, so nothing is sent after release.
        val preHandoffUrl = playbackUrl ?: return
        val c = core ?: return
        val posMs = c.positionMs()
        val totalMs = c.durationMs()
        // A zero position is neither journaled nor reported, so nothing is written before playback
        // starts.
        if (posMs > 0) {
            // After an exit (onStop follows finish) the exit's own entry, with its completed flag,
            // stays: a checkpoint must not overwrite it.
            if (!isFinishing) journalPosition(posMs, totalMs, completed = false)
            // Reported even when journalPosition skipped recording because no key or type was set.
            TivraMedia3Plugin.notifyVodCheckpoint(preHandoffUrl, posMs, totalMs)
        }
    }

    /**
     * Shared journal helper for checkpoints and exits. No-ops without a
     * progressKey / progressType or without a positive position.
     */
    private fun journalPosition(posMs: Long, durMs: Long, completed: Boolean) {
        // Both identity fields are required; either one missing turns journaling off.
        val tivraKey = progressKey ?: return
        val tivraType = progressType ?: return
        // Positions of 0 or less are never written.
        if (posMs <= 0) return
        // Failures are logged and swallowed so exit paths still reach finish.
        try {
            progressJournal.record(
                VodProgressJournal.Entry(
                    key = tivraKey,
                    type = tivraType,
                    providerId = progressProviderId,
                    parentKey = progressParentKey,
                    title = progressTitle,
                    url = playbackUrl,
                    posMs = posMs,
                    durMs = durMs,
                    completed = completed,
                    ts = System.currentTimeMillis(),
                    profileId = progressProfileId,
                ),
            )
        } catch (e: Exception) {
            Log.w(TAG, "journalPosition failed: $e")
        }
    }

    // =========================================================================
    // Android lifecycle & background audio suppression
    // =========================================================================

    /**
     * When the app is backgrounded, pause the player so audio doesn't keep
     * playing; in multi-window or picture-in-picture it may keep playing.
     */
    override fun onPause() {
        // Without a core there is nothing to pause.
        core?.let { c ->
            val wasPlaying = c.isPlaying
            val inMultiWindow = isInMultiWindowMode
            val inPip = isInPictureInPictureMode
            // Still on screen in split-screen / PiP.
            c.setHealthForeground(inMultiWindow || inPip)
            // LifecyclePauseDecision decides from the playing state and window mode;
            // pausedByLifecycle marks the pause for onResume to undo.
            if (LifecyclePauseDecision.shouldPause(wasPlaying, inMultiWindow, inPip)) {
                c.pause()
                pausedByLifecycle = true
                Log.i(TAG, "onPause: backgrounded, paused player (tivra.lifecyclePause.v1)")
            } else if (wasPlaying) {
                Log.i(TAG, "onPause: multi-window, kept playing")
            }
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Health monitoring returns to foreground mode on every resume.
        core?.setHealthForeground(true)
        // Only a pause made by the lifecycle is undone; a pause the user chose stays, because the
        // flag was never set for it.
        if (pausedByLifecycle) {
            pausedByLifecycle = false
            core?.play()
            Log.i(TAG, "onResume: foregrounded, resumed player")
        }
    }

    /** Saves a checkpoint and pauses playback when the activity leaves the screen. */
    override fun onStop() {
        // Skipped during a handoff, which has already journaled its target position.
        if (!handingOff) sendCheckpoint()

        val c = core
        // A configuration change such as rotation keeps health monitoring in foreground mode.
        if (!isChangingConfigurations && c != null) c.setHealthForeground(false)
        // A second chance to pause: playback kept running by onPause in multi-window can still be
        // paused when the activity stops.
        if (c != null && LifecyclePauseDecision.shouldPauseOnStop(c.isPlaying, isChangingConfigurations)) {
            c.pause()
            pausedByLifecycle = true
            Log.i(TAG, "onStop: backgrounded while playing, paused player")
        }
        super.onStop()
    }

    // =========================================================================
    // UI helpers
    // =========================================================================

    /** Relative skip through the debounced scrub path. */
    private fun skipRelative(deltaMs: Long) {
        // Relative skips reuse requestScrub, so skips and arrow taps share one debounce.
        Log.d(TAG, "skipRelative $deltaMs ms → debounced scrub")
        requestScrub(deltaMs)
    }

    private fun updateProgressFromPlayer() {
        val c = core ?: return
        val posMs = c.positionMs()
        val dur = c.durationMs()
        // While dragging or with a scrub pending, the timeline keeps showing the target instead of
        // the live position.
        if (!userSeeking && pendingScrubMs < 0L) {
            positionView.text = formatTime(posMs)
            if (dur > 0) {
                val frac = posMs.toFloat() / dur.toFloat()
                seekBar.progress = (frac * seekBar.max).toInt()
            }
        }
        // The duration label stays empty until a positive duration is known.
        durationView.text = if (dur > 0) formatTime(dur) else ""
    }

    /** Shows the control strap, unless the play-next card or skip pill holds focus. */
    private fun showOverlay() {
        // The play-next card wins over everything: focus goes to it and the strap stays hidden.
        if (nextCardShowing) {
            nextCardButton?.requestFocus()
            return
        }
        val pill = skipPill
        // A visible skip pill also keeps the strap hidden and takes focus instead.
        if (pill != null && pill.visibility == View.VISIBLE) {
            pill.isFocusable = true
            pill.requestFocus()
            return
        }
        // Only the first show fades in and moves focus; repeat calls just re-arm the timer below.
        if (!overlayVisible) {
            overlayVisible = true
            // The pill is made unfocusable while the strap is up so arrow keys stay on the
            // controls; refocusSkipUi restores it.
            skipPill?.isFocusable = false
            fadeIn(overlayStrap)
            if (!isTvDevice) fadeIn(centerControls)
            updateClock()
            refreshStartWaitHint()
            // Focus starts on play/pause each time the strap appears.
            playPauseButton.requestFocus()
        }
        resetAutoHideTimer()
    }

    private fun hideOverlay() {
        // Already hidden: nothing to do, and no timer is touched.
        if (!overlayVisible) return
        overlayVisible = false
        // The pending auto-hide is dropped so it cannot fire after a manual hide.
        mainHandler.removeCallbacks(hideOverlayRunnable)
        fadeOut(overlayStrap)
        updateClock()
        refreshStartWaitHint()
        // Center controls exist only off TV and fade out only when visible.
        if (!isTvDevice && centerControls.visibility == View.VISIBLE) {
            fadeOut(centerControls)
        }
        // Hands focus back to the card or pill, if one is up.
        refocusSkipUi()
    }

    private fun resetAutoHideTimer() {
        // Removing first means only the latest interaction's timer can fire.
        mainHandler.removeCallbacks(hideOverlayRunnable)
        mainHandler.postDelayed(hideOverlayRunnable, OVERLAY_AUTO_HIDE_MS)
    }

    private fun fadeIn(view: View) {
        // Any running animation is cleared before the view is made visible and faded in.
        view.clearAnimation()
        view.visibility = View.VISIBLE
        val animation = AlphaAnimation(0f, 1f)
        animation.duration = OVERLAY_FADE_MS
        // fillAfter keeps the final alpha once the animation ends.
        animation.fillAfter = true
        view.startAnimation(animation)
    }

    private fun fadeOut(view: View) {
        // The view stays laid out during the fade and becomes GONE only in the end callback.
        view.clearAnimation()
        val animation = AlphaAnimation(1f, 0f)
        animation.duration = OVERLAY_FADE_MS
        animation.fillAfter = true
        animation.setAnimationListener(FadeOutAnimationListener(view))
        view.startAnimation(animation)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Auto-repeated media keys are swallowed; each press acts once.
        if (event.repeatCount > 0 &&
            (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE ||
                keyCode == KeyEvent.KEYCODE_MEDIA_REWIND ||
                keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD ||
                keyCode == KeyEvent.KEYCODE_MEDIA_PLAY ||
                keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE)
        ) {
            return true
        }
        // D-pad arrows, center and enter count as navigation; select is the subset that confirms.
        val navKey =
            keyCode == KeyEvent.KEYCODE_DPAD_UP ||
                keyCode == KeyEvent.KEYCODE_DPAD_DOWN ||
                keyCode == KeyEvent.KEYCODE_DPAD_LEFT ||
                keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ||
                keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                keyCode == KeyEvent.KEYCODE_ENTER
        val select = keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER

        // The play-next card takes every navigation key while it is up.
        if (nextCardShowing && navKey) {
            // A select key from anywhere goes straight to play-next while the card is up.
            nextCardButton?.requestFocus()
            if (select) finishWithPlayNext()
            return true
        }
        // So does a visible skip pill while the strap is hidden.
        val pill = skipPill
        // A visible pill captures navigation only while the strap is hidden; with the strap up,
        // keys reach the controls.
        if (pill != null && pill.visibility == View.VISIBLE && !overlayVisible && navKey) {
            skipPill?.isFocusable = true
            skipPill?.requestFocus()
            if (select) {
                // Select on the captured pill performs the skip for its current window.
                skipPillWindow?.let { w -> performSkip(w) }
            }
            return true
        }
        // Any key other than the arrows interrupts a hold and commits the target at once.
        if (holdSeekDirection != 0 && keyCode != KeyEvent.KEYCODE_DPAD_LEFT && keyCode != KeyEvent.KEYCODE_DPAD_RIGHT) {
            Log.d(TAG, "onKeyDown emergency-stop hold (keyCode=$keyCode interrupts accelerator)")
            stopHoldSeek()
        }
        when (keyCode) {
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                togglePlayPause()
                // Every media key also shows the overlay so the result is visible.
                showOverlay()
                return true
            }
            KeyEvent.KEYCODE_MEDIA_REWIND -> {
                // Media rewind and fast-forward use the same 10 s debounced step as arrow taps.
                skipRelative(-SKIP_INCREMENT_MS)
                showOverlay()
                return true
            }
            KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> {
                skipRelative(SKIP_INCREMENT_MS)
                showOverlay()
                return true
            }
            KeyEvent.KEYCODE_MEDIA_PLAY -> {
                core?.play()
                showOverlay()
                return true
            }
            KeyEvent.KEYCODE_MEDIA_PAUSE -> {
                core?.pause()
                showOverlay()
                return true
            }
        }
        // With the strap hidden, the first navigation key only reveals it and is consumed, so it
        // does not also act on a control.
        if (!overlayVisible) {
            if (navKey) {
                showOverlay()
                return true
            }
        } else {
            // With the strap showing, any key keeps it up for another 8 s.
            resetAutoHideTimer()
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        // Only arrow releases during a hold are handled here; everything else goes to the default
        // handling.
        if ((keyCode != KeyEvent.KEYCODE_DPAD_LEFT && keyCode != KeyEvent.KEYCODE_DPAD_RIGHT) || holdSeekDirection == 0) {
            return super.onKeyUp(keyCode, event)
        }
        Log.d(TAG, "activity onKeyUp $keyCode → stopHoldSeek (tap-aware)")
        // Arrow releases that reach the activity end the hold tap-aware, like the seek bar's own
        // key-up handling.
        stopHoldSeek(flushNow = false)
        return true
    }

    // =========================================================================
    // Seeking, handoff and exit
    // =========================================================================

    private fun requestSeek(targetMs: Long) {
        val c = core ?: return
        // UnseekableHandoff decides from the unseekable flag, the target and the current position
        // whether this seek finishes the activity instead.
        if (UnseekableHandoff.shouldHandOffOnSeek(unseekable, targetMs, c.positionMs())) {
            handOffToLibmpv(targetMs, "seek")
            return
        }
        // Ordinary seeks go straight to the core.
        c.seekTo(targetMs)
    }

    private fun checkSeekabilityOnce() {
        if (seekabilityChecked) return
        val c = core ?: return
        // Set before the check so it runs once even when later ready states arrive.
        seekabilityChecked = true
        // UnseekableHandoff judges from the core's seekable flag and the duration.
        unseekable = UnseekableHandoff.isUnseekable(c.isCurrentItemSeekable(), c.durationMs())
        if (unseekable) {
            c.note("unseekable item (no cue index) — handing to libmpv")
            // A pending resume point may trigger an immediate handoff at the first ready state.
            if (UnseekableHandoff.shouldHandOffAtReady(unseekable, requestedResumeMs)) {
                handOffToLibmpv(requestedResumeMs, "resume")
            }
        }
    }

    /** Finishes with an "unseekable" result so the caller can replay the item with libmpv. */
    private fun handOffToLibmpv(targetMs: Long, reason: String) {
        // Guards against repeated handoffs; the flag also makes finishWithResult return early and
        // onStop skip its checkpoint.
        if (handingOff) return
        handingOff = true
        val durMs = core?.durationMs() ?: 0L
        // Example: a 700,000 ms target on a 600,000 ms item is clamped to 600,000; with no known
        // duration the target is only floored at 0.
        val finalMs = if (durMs > 0) targetMs.coerceIn(0L, durMs) else targetMs.coerceAtLeast(0L)
        Log.i(TAG, "unseekable handoff ($reason) finalMs=$finalMs durMs=$durMs")
        // Journaled as not completed at the handoff target.
        journalPosition(finalMs, durMs, false)
        val intent = Intent()
        intent.putExtra(RESULT_FINAL_POSITION_MS, finalMs)
        intent.putExtra(RESULT_DURATION_MS, durMs)
        intent.putExtra(RESULT_COMPLETED, false)
        intent.putExtra(RESULT_PLAY_NEXT, false)
        // The fixed "unseekable" code is how the caller recognises a handoff; this result carries
        // no ever-ready flag or health summary.
        intent.putExtra(RESULT_ERROR_CODE, "unseekable")
        intent.putExtra(RESULT_ERROR_MESSAGE, "")
        setResult(RESULT_OK, intent)
        finish()
        // The core is released on a later main-thread turn, after finish has been requested.
        releaseCoreAfterFinish("handoff")
    }

    private fun finishWithResult() {
        // Stops the watchdog first so it cannot re-enter this exit.
        mainHandler.removeCallbacks(startStallTick)
        core?.debugWedgeIfRequested("vod exit")
        // After a handoff the result is already set, so nothing further is written.
        if (handingOff) return
        val durMs = core?.durationMs() ?: 0L
        // Play-next reports the full duration; otherwise the live position, or 0 without a core.
        val finalMs = if (playNextChosen && durMs > 0) durMs else core?.positionMs() ?: 0L
        // Within the last 5 s (or play-next picked) counts as watched.
        val completed = playNextChosen || (durMs > 0 && finalMs >= durMs - 5000)
        Log.i(TAG, "finishWithResult finalMs=$finalMs durMs=$durMs completed=$completed playNext=$playNextChosen")
        journalPosition(finalMs, durMs, completed)
        val intent = Intent()
        intent.putExtra(RESULT_FINAL_POSITION_MS, finalMs)
        intent.putExtra(RESULT_DURATION_MS, durMs)
        intent.putExtra(RESULT_COMPLETED, completed)
        intent.putExtra(RESULT_PLAY_NEXT, playNextChosen)
        intent.putExtra(RESULT_EVER_READY, everReady)
        // Added only when the core exposes a health monitor: play seconds, freezes,
        // recoveredByStep[1], [2] and [3], then the give-up count.
        core?.healthMonitor?.let { hm ->
            intent.putExtra(
                RESULT_HEALTH,
                intArrayOf(
                    (hm.playMs / 1000).toInt(),
                    hm.freezes,
                    hm.recoveredByStep[1],
                    hm.recoveredByStep[2],
                    hm.recoveredByStep[3],
                    hm.gaveUpCount,
                ),
            )
        }
        // VodErrorExit decides from the last code and everReady whether an error is reported at
        // all.
        val errorCode = VodErrorExit.resultErrorCode(lastErrorCode, everReady)
        if (errorCode != null) {
            intent.putExtra(RESULT_ERROR_CODE, errorCode)
            intent.putExtra(RESULT_ERROR_MESSAGE, lastErrorMessage ?: "")
        }
        // RESULT_OK is set even on errors; the caller tells them apart by the error extras.
        setResult(RESULT_OK, intent)
        finish()
        // Release is posted, so it runs after this call and its caller return.
        releaseCoreAfterFinish("exit")
    }

    private fun releaseCoreAfterFinish(reason: String) {
        // Without a core there is nothing to stop or release.
        val c = core ?: return
        // The tick and the scrub debounce are stopped at once; the release itself waits for the
        // posted runnable.
        mainHandler.removeCallbacks(progressTickRunnable)
        mainHandler.removeCallbacks(commitScrubRunnable)
        mainHandler.post {
            c.attachSubtitleView(null)
            c.release(reason)
        }
    }

    // =========================================================================
    // Skip-intro and play-next
    // =========================================================================

    private fun parseSkipSegments(json: String?) {
        // Reset before parsing, so malformed JSON leaves no windows behind.
        skipWindows = emptyList()
        outroWindow = null
        if (json.isNullOrBlank()) return

        // Example: {"intro":{"start_ms":30000,"end_ms":90000}} gives SkipWindow("intro", 30000,
        // 90000); a missing start, or an end not after the start, gives null.
        fun window(obj: JSONObject, kind: String): SkipWindow? {
            val seg = obj.optJSONObject(kind) ?: return null
            val startMs = seg.optLong("start_ms", -1L)
            val endMs = seg.optLong("end_ms", -1L)
            return if (startMs >= 0L && endMs > startMs) SkipWindow(kind, startMs, endMs) else null
        }

        try {
            val obj = JSONObject(json)
            // Recap comes before intro, and checkSkipWindows takes the first matching window.
            skipWindows = listOfNotNull(window(obj, "recap"), window(obj, "intro"))
            outroWindow = window(obj, "outro")
        } catch (e: Exception) {
            // Any earlier windows stay empty after a parse failure.
            Log.w(TAG, "skip-intro: bad segments json: $e")
        }
    }

    /** Runs on every progress tick: offers or performs skips and drives the play-next card. */
    private fun checkSkipWindows() {
        // Without a core nothing is checked on this tick.
        val c = core ?: return
        val pos = c.positionMs()
        val dur = c.durationMs()

        // --- Skip (intro/recap) ---
        if (skipMode != "off" && skipWindows.isNotEmpty()) {
            // A window is active for start <= pos < end - 1000 and only if its kind was not yet
            // handled. Example: intro 30,000–90,000 is active from 30,000 up to 89,999.
            val inside =
                skipWindows.firstOrNull { w ->
                    w.kind !in skipHandled && pos >= w.startMs && pos < w.endMs - 1_000
                }
            if (inside != null) {
                // Auto skips at once; ask shows the pill, which is re-shown only when the active
                // window changes.
                if (skipMode == "auto") performSkip(inside)
                else if (skipPillWindow != inside) showSkipPill(inside)
            } else if (skipPill?.visibility == View.VISIBLE) {
                // Leaving the window hides the pill without marking it handled, so coming back
                // offers it again.
                hideSkipPill()
            }
        }

        // --- Play-next card during the outro ---
        val outro = outroWindow
        // The card needs a next item, a usable outro, no dismissal or prior choice, a known
        // duration, and an outro that starts before the end and at most 20 minutes from it.
        if (hasNext && outro != null && !nextCardDismissed && !playNextChosen && dur > 0 &&
            outro.startMs < dur && dur - outro.startMs <= MAX_CREDITS_MS
        ) {
            // Positions before the outro start show nothing new.
            if (pos >= outro.startMs) {
                if (!nextCardShowing) showNextCard()
                // Example: outro at 2,580,000 ms and duration 2,640,000 ms give a deadline of
                // min(2,590,000, 2,639,250) = 2,590,000; at 2,583,500 ms, 6,500 ms remain.
                val remaining = minOf(outro.startMs + NEXT_COUNTDOWN_MS, dur - 750) - pos
                // When the countdown runs out, play-next is chosen automatically.
                if (remaining <= 0) {
                    finishWithPlayNext()
                    return
                }
                // Rounded up to whole seconds with a floor of 1, so 6,500 ms shows "7s".
                val secs = ((remaining + 999) / 1000).coerceAtLeast(1)
                nextCountdownView?.text = "Playing next in ${secs}s"
            } else if (nextCardShowing && pos < outro.startMs - 2000) {
                // Seeking back more than 2 s before the outro hides the card without dismissing
                // it, so it can return.
                hideNextCard(false)
            }
        }
    }

    private fun performSkip(w: SkipWindow) {
        // The kind is marked handled before seeking, so later ticks never offer it again.
        skipHandled.add(w.kind)
        hideSkipPill()
        Log.i(TAG, "skip-intro: skipping ${w.kind} ${w.startMs}→${w.endMs}")
        // Goes through requestSeek, so an unseekable item hands off instead of seeking.
        requestSeek(w.endMs)
        skipToast?.cancel()
        skipToast = Toast.makeText(this, "Skipped ${w.kind}", Toast.LENGTH_SHORT).also { it.show() }
    }

    /**
     * Converts dp to whole pixels with the display density.
     */
    private fun dp(dp: Int) = (dp * resources.displayMetrics.density).toInt()

    private fun installSkipPill(): TextView {
        // Built once and reused; later calls return the existing pill.
        skipPill?.let { return it }
        return TextView(this).apply {
            setBackgroundResource(R.drawable.video_overlay_button_bg)
            setTextColor(resources.getColorStateList(R.color.video_button_label_tint, theme))
            textSize = 12f
            setTypeface(typeface, Typeface.BOLD)
            setPadding(dp(16), dp(9), dp(16), dp(9))
            // Focusable, so remote select can reach it once it takes focus.
            isFocusable = true
            isClickable = true
            visibility = View.GONE
            // Clicks skip whatever window the pill currently holds; with none set, the click does
            // nothing.
            setOnClickListener {
                skipPillWindow?.let { w -> performSkip(w) }
            }
            // Arrow keys are consumed so focus never leaves the pill.
            setOnKeyListener { _, keyCode, event ->
                if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                        skipPillWindow?.let { w -> performSkip(w) }
                        true
                    }
                    KeyEvent.KEYCODE_DPAD_LEFT,
                    KeyEvent.KEYCODE_DPAD_RIGHT,
                    KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN,
                    -> true
                    else -> false
                }
            }
        }.also { pill ->
            val lp =
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM or Gravity.END,
                ).apply {
                    // Placed bottom-end, in the same spot the play-next card uses.
                    rightMargin = dp(28)
                    bottomMargin = dp(150)
                }
            addContentView(pill, lp)
        }.also { skipPill = it }
    }

    private fun showSkipPill(w: SkipWindow) {
        val pill = installSkipPill()
        // The window is stored first so the click and key handlers act on it.
        skipPillWindow = w
        // Any kind other than "recap" is labelled as an intro.
        pill.text = if (w.kind == "recap") "Skip recap" else "Skip intro"
        // The pill replaces the strap instead of appearing above it.
        if (overlayVisible) hideOverlay()
        if (pill.visibility != View.VISIBLE) fadeIn(pill)
        pill.isFocusable = true
        pill.requestFocus()
        Log.i(TAG, "skip-intro: offering ${w.kind}")
    }

    private fun hideSkipPill() {
        val pill = skipPill ?: return
        // Clearing the window makes any late click on the fading pill do nothing.
        skipPillWindow = null
        if (pill.visibility == View.VISIBLE) fadeOut(pill)
    }

    private fun installNextCard(): LinearLayout {
        // Built once and reused; the title is read from nextTitle only at this moment.
        nextCard?.let { return it }
        val card =
            LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundResource(R.drawable.video_dialog_panel_bg)
                setPadding(dp(18), dp(14), dp(18), dp(14))
                visibility = View.GONE
            }
        card.addView(
            TextView(this).apply {
                text = "UP NEXT"
                setTextColor(0xFF8B95A5.toInt())
                textSize = 10f
                letterSpacing = 0.12f
            },
        )
        card.addView(
            TextView(this).apply {
                // Title shows on at most two lines, ending in an ellipsis.
                text = nextTitle ?: "Next episode"
                setTextColor(0xFFF2F6F9.toInt())
                textSize = 15f
                setTypeface(typeface, Typeface.BOLD)
                maxLines = 2
                ellipsize = android.text.TextUtils.TruncateAt.END
                maxWidth = dp(320)
                setPadding(0, dp(4), 0, 0)
            },
        )
        // Kept as a field so checkSkipWindows can update the countdown each tick.
        nextCountdownView =
            TextView(this).apply {
                text = "Playing next in 10s"
                setTextColor(0xFF8B95A5.toInt())
                textSize = 11f
                setPadding(0, dp(2), 0, dp(10))
            }
        card.addView(nextCountdownView)
        val row =
            LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
            }
        val playBtn =
            TextView(this).apply {
                text = "Play now"
                setBackgroundResource(R.drawable.video_overlay_button_bg)
                setTextColor(resources.getColorStateList(R.color.video_button_label_tint, theme))
                textSize = 12f
                setTypeface(typeface, Typeface.BOLD)
                setPadding(dp(16), dp(8), dp(16), dp(8))
                isFocusable = true
                isClickable = true
                // Play now finishes as watched through finishWithPlayNext.
                setOnClickListener { finishWithPlayNext() }
            }
        val keepBtn =
            TextView(this).apply {
                text = "Keep watching"
                setBackgroundResource(R.drawable.video_submenu_button_bg)
                setTextColor(resources.getColorStateList(R.color.video_submenu_icon_tint, theme))
                textSize = 12f
                setPadding(dp(16), dp(8), dp(16), dp(8))
                isFocusable = true
                isClickable = true
                // Keep watching dismisses the card for the rest of the session.
                setOnClickListener { hideNextCard(dismissed = true) }
            }
        // Arrow keys stay inside the card; sideways moves between the two buttons.
        playBtn.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            // Only right moves focus to the other button; every other arrow is consumed so focus
            // stays in the card.
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                    finishWithPlayNext()
                    true
                }
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    keepBtn.requestFocus()
                    true
                }
                KeyEvent.KEYCODE_DPAD_UP,
                KeyEvent.KEYCODE_DPAD_DOWN,
                KeyEvent.KEYCODE_DPAD_LEFT,
                -> true
                else -> false
            }
        }
        keepBtn.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                    hideNextCard(dismissed = true)
                    true
                }
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    playBtn.requestFocus()
                    true
                }
                KeyEvent.KEYCODE_DPAD_RIGHT,
                KeyEvent.KEYCODE_DPAD_UP,
                KeyEvent.KEYCODE_DPAD_DOWN,
                -> true
                else -> false
            }
        }
        row.addView(playBtn)
        // A 9 dp spacer sits between the two buttons.
        row.addView(Space(this).apply { layoutParams = LinearLayout.LayoutParams(dp(9), 1) })
        row.addView(keepBtn)
        card.addView(row)
        val lp =
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM or Gravity.END,
            ).apply {
                // Same margins as the skip pill; showNextCard hides the pill, so the two never
                // show together.
                rightMargin = dp(28)
                bottomMargin = dp(150)
            }
        addContentView(card, lp)
        nextCard = card
        // Play now is the button that gets focus whenever the card is shown or re-focused.
        nextCardButton = playBtn
        return card
    }

    private fun showNextCard() {
        val card = installNextCard()
        // Set before the pill and strap hide, so they defer to the card.
        nextCardShowing = true
        hideSkipPill()
        if (overlayVisible) hideOverlay()
        if (card.visibility != View.VISIBLE) fadeIn(card)
        nextCardButton?.requestFocus()
        Log.i(TAG, "skip-intro: play-next card up (next=$nextTitle)")
    }

    private fun hideNextCard(dismissed: Boolean) {
        // Hiding alone lets the card return; only a dismissal makes it permanent.
        nextCardShowing = false
        if (dismissed) nextCardDismissed = true
        val card = nextCard
        if (card != null && card.visibility == View.VISIBLE) fadeOut(card)
        Log.i(TAG, "skip-intro: play-next card down dismissed=$dismissed")
    }

    private fun finishWithPlayNext() {
        // Guards against a second finish from the countdown and a button press together.
        if (playNextChosen) return
        playNextChosen = true
        Log.i(TAG, "skip-intro: play next → finishing as watched")
        finishWithResult()
    }

    /** Where focus goes back to after the strap hides: the card over the
     *  pill, else the pill if it is visible. */
    private fun refocusSkipUi() {
        // Restores the pill's focusability, which showOverlay turned off.
        skipPill?.isFocusable = true
        // The card takes focus ahead of the pill.
        if (nextCardShowing) nextCardButton?.requestFocus()
        else if (skipPill?.visibility == View.VISIBLE) skipPill?.requestFocus()
    }

    override fun onBackPressed() {
        // Back peels layers in order: card, then pill, then strap, and only then exits.
        if (nextCardShowing) {
            hideNextCard(true)
            return
        }
        if (skipPill?.visibility == View.VISIBLE) {
            // Backing out of the pill marks its kind handled, so it is not offered again.
            skipPillWindow?.let { w -> skipHandled.add(w.kind) }
            hideSkipPill()
            return
        }
        if (overlayVisible) {
            hideOverlay()
            return
        }
        // Exits through finishWithResult, so the caller always gets the position and error extras.
        finishWithResult()
    }

    private fun refreshStreamInfo() {
        val info = core?.streamInfo
        // Empty until the core reports stream info.
        streamInfoView.text = if (info != null) streamInfoChipText(info) else ""
    }

    private fun formatTime(ms: Long): String {
        // Zero or negative positions show "0:00".
        if (ms <= 0L) return "0:00"
        val totalSec = ms / 1000
        val h = totalSec / 3600
        val m = (totalSec % 3600) / 60
        val s = totalSec % 60
        // Example: 3,725,000 ms is 3,725 s, shown as "1:02:05"; 65,000 ms is shown as "1:05".
        return if (h > 0) {
            String.format("%d:%02d:%02d", h, m, s)
        } else {
            String.format("%d:%02d", m, s)
        }
    }

    /** Track picker rows: a dot marks the selected entry. */
    private class TrackArrayAdapter(
        context: Context,
        items: List<String>,
        private val selectedIdx: Int,
    ) : ArrayAdapter<String>(context, R.layout.dialog_track_row, items) {
        /**
         * Created from the adapter's context and used to inflate rows that cannot be reused.
         */
        private val inflater: LayoutInflater = LayoutInflater.from(context)

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Reuses convertView when offered, so each row's dot state must be set on every bind.
            val row = convertView ?: inflater.inflate(R.layout.dialog_track_row, parent, false)
            val dot = row.findViewById<View>(R.id.track_row_dot)
            val label = row.findViewById<TextView>(R.id.track_row_label)
            // INVISIBLE keeps the dot's space, so labels line up whether or not a row is selected.
            dot.visibility = if (position == selectedIdx) View.VISIBLE else View.INVISIBLE
            label.text = getItem(position)
            return row
        }
    }
}
