package com.example.iptv_client.storage

/**
 * Роль файла внутри директории target'а, задаётся filename prefix'ом.
 *
 * BUFFER → `buffer_*`
 * RECORDINGS → `recordings_*`
 */
enum class StorageRole(val prefix: String) {
    /**
     * Neither prefix starts with the other, so a filename fits at most one role.
     */
    BUFFER("buffer_"),
    RECORDINGS("recordings_"),
    /** The app's database snapshots. */
    DB("db_"),
}
