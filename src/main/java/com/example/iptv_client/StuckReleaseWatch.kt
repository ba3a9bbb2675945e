package com.example.iptv_client

import java.util.concurrent.atomic.AtomicInteger

/**
 * Supervises a playback thread after a tile teardown timed out:
 *
 *  - re-joins the abandoned thread in a background watch window, and
 *  - LOGS either "finished its release after Ms" or "still stuck after Ms"
 *    (decoder stays held until the app restarts).
 *
 * The number of abandoned threads still believed stuck is exposed via
 * [stuckCount].
 */
object StuckReleaseWatch {
    /** How long a watcher holds its abandoned thread before giving up. */
    const val WATCH_MS = 60_000L
    private val stuck = AtomicInteger(0)

    /** Abandoned players still believed to hold platform decoders. */
    fun stuckCount(): Int = stuck.get()

    /**
     * Watches [playbackThread] — the thread whose join the release timed out.
     * No-op when [timedOut] is false or the thread already exited. The join is
     * the blocking step, so it runs on a daemon `tivra-release-watch` thread
     * that exits as soon as the thread dies or [watchMs] elapses.
     *
     * [clock] is injectable so the watch timing can be substituted.
     */
    fun afterRelease(
        playbackThread: Thread?,
        timedOut: Boolean,
        watchMs: Long = WATCH_MS,
        clock: () -> Long = { System.currentTimeMillis() },
        log: (String) -> Unit,
    ): Thread? {
        if (!timedOut || playbackThread == null || !playbackThread.isAlive) return null
        // The counter only drops when a watcher sees the thread exit. A thread still stuck after
        // the window stays counted for the life of the process.
        val n = stuck.incrementAndGet()
        log(
            "playback thread still busy after the release timeout — abandoned; " +
                "watching for ${watchMs / 1000}s (stuck now=$n)"
        )
        val t0 = clock()
        val watcher = Thread(
            {
                try {
                    // watchMs must be positive, because join(0) waits with no time limit.
                    playbackThread.join(watchMs)
                } catch (_: InterruptedException) {
                    // interrupted: report the current state below
                }
                val took = clock() - t0
                if (!playbackThread.isAlive) {
                    log("abandoned playback thread finished its release ${took}ms after the timeout (stuck now=${stuck.decrementAndGet()})")
                } else {
                    log(
                        "abandoned playback thread STILL stuck after ${took}ms — its decoder stays held " +
                            "until the app restarts (stuck now=${stuck.get()})"
                    )
                }
            },
            "tivra-release-watch",
        )
        // As a daemon, the watcher never keeps the process alive while it waits on a stuck thread.
        watcher.isDaemon = true
        watcher.start()
        // Returned so callers can join or interrupt the watcher. Null means nothing is being
        // watched.
        return watcher
    }
}
