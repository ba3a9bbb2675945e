package com.example.iptv_client

import android.app.ActivityManager
import android.content.Context
import android.util.Log

/**
 * Shared UHD decode accounting for multiview tiles: ONE process-wide
 * budget, with its capacity decided once per process.
 *
 * Only frames decoding ABOVE 1920x1088 count as UHD. On low-RAM devices
 * and devices below [NO_UHD_BELOW_BYTES] of total memory the budget is
 * ZERO.
 *
 * Mechanism: counting slots keyed by owner token ([Slots]); [decide]
 * yields a keep / subset / keep-UHD / no-video verdict for a set of
 * panes.
 */
object UhdTileBudget {
    private const val TAG = "UhdTileBudget"

    /** Sentinel "no cap". */
    const val UNLIMITED: Int = Int.MAX_VALUE

    /** Total-memory floor below which no UHD decode is allowed. */
    private const val NO_UHD_BELOW_BYTES: Long = 2_560L * 1024L * 1024L

    /** The process-wide budget, created once by [slots]. */
    @Volatile
    private var shared: Slots? = null

    /** Above 1920x1088 only (~2.09M pixels). */
    fun isUhd(width: Int, height: Int): Boolean =
        width > 0 && height > 0 &&
            width.toLong() * height.toLong() > 1920L * 1088L

    /**
     * Budget for this process, decided once from total memory and the
     * low-RAM flag, unless [DebugMultiView.uhdLimitOverride] supplies a
     * limit.
     */
    fun slots(context: Context): Slots =
        shared ?: synchronized(this) {
            // Checked again under the lock so concurrent first callers build one Slots; later
            // calls return it and ignore their context.
            shared ?: run {
                val am = context.applicationContext
                    .getSystemService(Context.ACTIVITY_SERVICE)
                    as? ActivityManager
                val mem = ActivityManager.MemoryInfo()
                // A missing service or a failed query leaves total at 0, which limitFor reads as
                // unlimited.
                val total = runCatching {
                    am?.getMemoryInfo(mem)
                    mem.totalMem
                }.getOrDefault(0L)
                val lowRam = runCatching {
                    // A missing service reads as not low-RAM.
                    am?.isLowRamDevice == true
                }.getOrDefault(false)
                // A non-null override replaces the memory policy entirely.
                val override = DebugMultiView.uhdLimitOverride()
                val limit = override ?: limitFor(total, lowRam)
                val shown = if (limit == UNLIMITED) "unlimited" else limit
                val totalMb = total / (1024L * 1024L)
                val tag = if (override == null) "" else " (adb override)"
                Log.i(TAG,
                    "uhd tile limit=$shown totalMem=${totalMb}MB lowRam=$lowRam$tag")
                Slots(limit).also { shared = it }
            }
        }

    /**
     * Pure policy: lowRam is an unconditional 0; an unknown (non-positive)
     * total memory reads as unlimited; below [NO_UHD_BELOW_BYTES] the
     * limit is 0, otherwise unlimited.
     */
    fun limitFor(totalMemBytes: Long, lowRam: Boolean): Int = when {
        // Checked first, so a low-RAM device gets 0 even when total memory is unknown. Example:
        // 2,048 MiB gives 0 and 3,072 MiB gives UNLIMITED, against a 2,560 MiB floor.
        lowRam -> 0
        totalMemBytes <= 0L -> UNLIMITED
        totalMemBytes < NO_UHD_BELOW_BYTES -> 0
        else -> UNLIMITED
    }

    sealed class Decision {
        /** No UHD pane. */
        object Keep : Decision()

        /** Indexes of the panes that are not UHD. */
        data class Subset(val indexes: List<Int>) : Decision()

        /** Every pane is UHD and a budget slot was acquired. */
        object KeepUhd : Decision()

        /** Every pane is UHD and no budget slot was available. */
        object NoVideo : Decision()
    }

    /**
     * Pure decision core: [sizes] are the panes' `[w, h]`s in order,
     * [acquire] tries to take one budget slot when every pane is UHD.
     */
    fun decide(sizes: List<Pair<Int, Int>>, acquire: () -> Boolean): Decision {
        // `nonUhd` holds indexes of panes that are NOT UHD, e.g. [(3840,2160),(1920,1080)] gives
        // [1] and so Subset([1]).
        val nonUhd = sizes.indices.filter { i -> !isUhd(sizes[i].first, sizes[i].second) }
        if (nonUhd.size == sizes.size) return Decision.Keep
        if (nonUhd.isNotEmpty()) return Decision.Subset(nonUhd)
        // acquire runs only here, for a non-empty list where every pane is UHD.
        return if (acquire()) Decision.KeepUhd else Decision.NoVideo
    }

    /**
     * Counting slots keyed by owner token. Duplicate acquires by the same
     * owner are idempotent, release of a non-holder is a no-op.
     * @property limit max concurrent holders; [UNLIMITED] = no cap.
     */
    class Slots(val limit: Int) {
        private val holders = HashSet<Any>()
        val held: Int get() = synchronized(this) { holders.size }

        @Synchronized
        fun tryAcquire(owner: Any): Boolean {
            // Checked before the limit, so an existing holder still succeeds when the budget is
            // full.
            if (owner in holders) return true
            // With limit 0 every new owner is refused.
            if (holders.size >= limit) return false
            holders.add(owner)
            return true
        }

        @Synchronized
        fun release(owner: Any) {
            holders.remove(owner)
        }
    }
}
