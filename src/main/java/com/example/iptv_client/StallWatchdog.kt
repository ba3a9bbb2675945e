package com.example.iptv_client

/**
 * Détecte un flux gelé : rien n'a avancé depuis le lancement ou la dernière croissance
 * pendant au moins [THRESHOLD_MS].
 */
object StallWatchdog {
    const val THRESHOLD_MS = 45_000L

    /** Vrai si [THRESHOLD_MS] se sont écoulées depuis le plus récent du lancement et de la dernière croissance. */
    fun shouldRestart(
        nowMs: Long,
        launchedAtMs: Long,
        lastGrowthAtMs: Long,
    ): Boolean = nowMs - maxOf(launchedAtMs, lastGrowthAtMs) >= THRESHOLD_MS
}
