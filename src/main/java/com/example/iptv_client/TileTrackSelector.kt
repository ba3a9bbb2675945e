package com.example.iptv_client

import android.content.Context
import android.util.Pair
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.trackselection.ExoTrackSelection
import androidx.media3.exoplayer.trackselection.MappingTrackSelector

/**
 * Applies the UHD tile budget to the video track selection: the candidate
 * tracks are kept, narrowed to a subset, or refused (reported through
 * [onRefused]), and the owner's budget slot is acquired or released to match.
 *
 * Tracks whose format lacks a declared size (width/height not positive) keep
 * the slot taken for them.
 */
@UnstableApi
class TileTrackSelector(
    context: Context,
    /** Stable identity for slot accounting. */
    private val owner: Any,
    private val slots: UhdTileBudget.Slots,
    private val onRefused: (width: Int, height: Int) -> Unit,
) : DefaultTrackSelector(context) {

    override fun selectVideoTrack(
        mappedTrackInfo: MappingTrackSelector.MappedTrackInfo,
        rendererFormatSupports: Array<Array<IntArray>>,
        mixedMimeTypeSupports: IntArray,
        params: Parameters,
        selectedAudioLanguage: String?,
    ): Pair<ExoTrackSelection.Definition, Int>? {
        val base = super.selectVideoTrack(
            mappedTrackInfo,
            rendererFormatSupports,
            mixedMimeTypeSupports,
            params,
            selectedAudioLanguage,
        ) ?: run {
            // No video selected: give the budget slot back.
            slots.release(owner)
            return null
        }
        val definition = base.first
        val group = definition.group
        val dims = definition.tracks.map { idx ->
            val f = group.getFormat(idx)
            f.width to f.height
        }
        // Acquiring the slot is left to decide through the lambda. Each branch below then either
        // holds the slot or releases it.
        return when (val decision = UhdTileBudget.decide(dims) { slots.tryAcquire(owner) }) {
            // A track with an undeclared size keeps its slot; otherwise the
            // slot is returned.
            is UhdTileBudget.Decision.Keep -> {
                if (dims.any { it.first <= 0 || it.second <= 0 }) base
                else {
                    slots.release(owner)
                    base
                }
            }
            is UhdTileBudget.Decision.KeepUhd -> base
            // Narrow the selection to the chosen track indexes; no slot is held.
            is UhdTileBudget.Decision.Subset -> {
                slots.release(owner)
                // decision.indexes are positions in definition.tracks, mapped back to group
                // indexes. For tracks [3, 5, 7] and indexes [0, 2], the result is [3, 7].
                Pair(
                    ExoTrackSelection.Definition(group, decision.indexes.map { definition.tracks[it] }.toIntArray(), definition.type),
                    base.second,
                )
            }
            is UhdTileBudget.Decision.NoVideo -> {
                // The video does not fit: report the first track's size and
                // select no video.
                val (w, h) = dims.first()
                // The refusal reports the size of the first candidate track. Returning null leaves
                // this renderer with no video selection.
                onRefused(w, h)
                null
            }
        }
    }
}
