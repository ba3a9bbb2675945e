package com.example.iptv_client.storage

/**
 * Возвращает true, если среди persisted SAF tree URI есть URI на томе
 * с заданным UUID.
 *
 * Извлекает volumeUUID из encoded document-URI вида:
 *   `content://com.android.externalstorage.documents/tree/<volumeUUID>:<path>`
 * после `/tree/` идёт volumeUUID, затем `:` отделяет path. URI без `/tree/`
 * пропускаются.
 *
 * Pure Kotlin — не зависит от android.net.Uri/ContentResolver classes.
 *
 * Регистр игнорируется.
 */
internal fun volumeUuidHasGrant(
    volumeUuid: String?,
    persistedTreeUris: List<String>,
): Boolean {
    // A null or blank UUID never matches, even a URI with an empty volume part.
    if (volumeUuid.isNullOrBlank()) return false
    val target = volumeUuid.lowercase()
    for (raw in persistedTreeUris) {
        // Android URI encoding escape'ит ':' в '%3A' в path segments — для
        // matching нужно decode обратно перед split.
        val decoded = raw.replace("%3A", ":", ignoreCase = true)
        // Missing "/tree/" or ":" leaves this empty, so "…/tree/ABCD-1234%3AMovies" yields
        // "ABCD-1234".
        val volumeInUri = decoded
            .substringAfterLast("/tree/", "")
            .substringBefore(":", "")
        if (volumeInUri.isEmpty()) continue
        if (volumeInUri.lowercase() == target) return true
    }
    return false
}
