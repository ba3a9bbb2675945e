package com.example.iptv_client

import androidx.media3.common.C
import java.util.Locale

/**
 * Pure sidecar-subtitle decision helpers.
 */

/**
 * Selection flags for a sidecar subtitle: the default flag when the
 * subtitle is marked default, no flags otherwise.
 */
fun sidecarSelectionFlags(sub: Media3PlayerCore.SidecarSubtitle): Int =
    if (sub.isDefault) C.SELECTION_FLAG_DEFAULT else 0

/** The one sidecar the player should enable at attach time, if any. */
fun defaultSidecar(
    subs: List<Media3PlayerCore.SidecarSubtitle>,
): Media3PlayerCore.SidecarSubtitle? = subs.firstOrNull { it.isDefault }

/** One-line debug summary of manually attached sidecar subtitles. */
fun sidecarAttachLine(subs: List<Media3PlayerCore.SidecarSubtitle>): String {
    val langs = subs.joinToString(",") { it.language ?: "?" }
    val def = defaultSidecar(subs)?.language ?: "none"
    return "sidecar subtitles attached: ${subs.size} ($langs) default=$def"
}

/** Whether a track language matches one of the preferred codes (e.g. ["el","en"]). */
fun subtitleLangMatches(lang: String?, codes: List<String>): Boolean {
    val l = lang?.trim()?.lowercase(Locale.ROOT)
    if (l.isNullOrEmpty() || codes.isEmpty()) return false
    return l in codes || l.split('-', '_').first() in codes
}

/** Comma-separated code string ("el, en") → lowercase code list. */
fun parseSubLangCodes(raw: String?): List<String> = raw
    ?.split(',')
    ?.map { it.trim().lowercase(Locale.ROOT) }
    ?.filter { it.isNotEmpty() }
    .orEmpty()

/**
 * Reorder text tracks so preferred-language tracks come first; stable
 * within each group.
 */
fun orderTextTracksByLanguage(
    tracks: List<Media3PlayerCore.TrackInfo>,
    codes: List<String>,
): List<Media3PlayerCore.TrackInfo> {
    val (preferred, rest) = tracks.partition { subtitleLangMatches(it.language, codes) }
    return preferred + rest
}
