/*
 * Keeps the SQLite rows for scheduled recordings and moves each row's status between pending,
 * in_progress, completed, partial, failed and cancelled, stamping updated_at with a time the
 * caller passes in. New rows come only through insertPending, which ignores conflicts. Because of
 * the unique (channel_id, start_time_ms) index, a cancelled slot has to be removed with
 * deleteCancelledAt before the same slot can be inserted again. Every read uses the same
 * eight-column projection, so Row is filled by column position. get hands out one shared instance
 * bound to the application context.
 */
package com.example.iptv_client

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Minimal SQLite helper for the native scheduler, backed by
 * `recordings.db` and its `scheduled_recordings` table. Only the columns
 * the native flow needs are read.
 */
class SchedulingDatabase private constructor(ctx: Context) :
    SQLiteOpenHelper(ctx, "recordings.db", null, 1) {

    /**
     * SQLiteOpenHelper calls this only when the database file is first created; because the
     * version is fixed at 1 and onUpgrade does nothing, these statements define the whole schema.
     */
    override fun onCreate(db: SQLiteDatabase) {
        // Idempotent — every statement uses IF NOT EXISTS.
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS scheduled_recordings (" +
                "id TEXT PRIMARY KEY," +
                "channel_id TEXT NOT NULL," +
                "channel_name TEXT NOT NULL," +
                "program_id TEXT," +
                "title TEXT NOT NULL," +
                "start_time_ms INTEGER NOT NULL," +
                "end_time_ms INTEGER NOT NULL," +
                "status TEXT NOT NULL," +
                "output_path TEXT," +
                "failure_reason TEXT," +
                "created_at INTEGER NOT NULL," +
                "updated_at INTEGER NOT NULL," +
                "work_id_start TEXT," +
                "work_id_stop TEXT" +
                ");",
        )
        // Indexes start_time_ms, the column that listRecent sorts by and that findByChannelStart
        // matches on.
        db.execSQL(
            "CREATE INDEX IF NOT EXISTS idx_sched_start ON scheduled_recordings(start_time_ms);",
        )
        // Indexes status for queries that filter on it.
        db.execSQL(
            "CREATE INDEX IF NOT EXISTS idx_sched_status ON scheduled_recordings(status);",
        )
        // Rejects a second row for the same channel and start time.
        db.execSQL(
            "CREATE UNIQUE INDEX IF NOT EXISTS idx_sched_no_duplicate " +
                "ON scheduled_recordings(channel_id, start_time_ms);",
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // No-op.
    }

    /**
     * Looks up by primary key, so at most one row can match; it returns null when none does.
     */
    fun load(id: String): Row? {
        readableDatabase.query(
            "scheduled_recordings",
            arrayOf("id", "channel_id", "channel_name", "title", "start_time_ms", "end_time_ms", "status", "output_path"),
            "id = ?",
            arrayOf(id),
            null,
            null,
            null,
        ).use { c ->
            return if (c.moveToFirst()) {
                // The positions 0 to 7 follow the projection order above, so reordering that array
                // breaks this mapping.
                Row(
                    id = c.getString(0),
                    channelId = c.getString(1),
                    channelName = c.getString(2),
                    title = c.getString(3),
                    startTimeMs = c.getLong(4),
                    endTimeMs = c.getLong(5),
                    status = c.getString(6),
                    outputPath = if (c.isNull(7)) null else c.getString(7),
                )
            } else {
                null
            }
        }
    }

    /**
     * Sets in_progress and records the output path. An unknown id updates zero rows without any
     * error, since the update's return value is ignored here and in every other mark method.
     */
    fun markStarted(id: String, outputPath: String, now: Long) {
        val cv = ContentValues().apply {
            put("status", "in_progress")
            put("output_path", outputPath)
            put("updated_at", now)
        }
        writableDatabase.update("scheduled_recordings", cv, "id = ?", arrayOf(id))
    }

    fun markCompleted(id: String, now: Long) {
        val cv = ContentValues().apply {
            put("status", "completed")
            put("updated_at", now)
        }
        writableDatabase.update("scheduled_recordings", cv, "id = ?", arrayOf(id))
    }

    /**
     * Keeps the existing output_path and stores the detail text in failure_reason.
     */
    fun markPartial(id: String, detail: String, now: Long) {
        val cv = ContentValues().apply {
            put("status", "partial")
            put("failure_reason", detail)
            put("updated_at", now)
        }
        writableDatabase.update("scheduled_recordings", cv, "id = ?", arrayOf(id))
    }

    /**
     * Overwrites any earlier failure_reason and leaves output_path as it was.
     */
    fun markFailed(id: String, reason: String, now: Long) {
        val cv = ContentValues().apply {
            put("status", "failed")
            put("failure_reason", reason)
            put("updated_at", now)
        }
        writableDatabase.update("scheduled_recordings", cv, "id = ?", arrayOf(id))
    }

    /**
     * Keeps the row, so its (channel_id, start_time_ms) slot stays taken under the unique index
     * until deleteCancelledAt removes it.
     */
    fun markCancelled(id: String, now: Long) {
        val cv = ContentValues().apply {
            put("status", "cancelled")
            put("updated_at", now)
        }
        writableDatabase.update("scheduled_recordings", cv, "id = ?", arrayOf(id))
    }

    /**
     * Hard-delete a row by (channel, startTime) when its current status
     * is `cancelled`, so the unique index `idx_sched_no_duplicate` does
     * not block re-inserting the same slot.
     *
     * Returns the number of rows removed (0 or 1).
     */
    fun deleteCancelledAt(channelId: String, startTimeMs: Long): Int {
        // The start time is bound as text. SQLite converts it to a number before comparing,
        // because start_time_ms has INTEGER affinity, so "1700" matches the stored 1700.
        return writableDatabase.delete(
            "scheduled_recordings",
            "channel_id = ? AND start_time_ms = ? AND status = 'cancelled'",
            arrayOf(channelId, startTimeMs.toString()),
        )
    }

    /**
     * Insert a pending row unless a conflicting one exists. Returns true
     * iff a row was actually inserted — false when the `id` or the
     * `(channel_id, start_time_ms)` pair is already taken, regardless of
     * status. [SQLiteDatabase.CONFLICT_IGNORE] turns the conflict into a
     * no-op instead of an error.
     */
    fun insertPending(
        id: String,
        channelId: String,
        channelName: String,
        programId: String?,
        title: String,
        startTimeMs: Long,
        endTimeMs: Long,
        now: Long,
    ): Boolean {
        // When programId is null the key is left out and the column stays NULL.
        val cv = ContentValues().apply {
            put("id", id)
            put("channel_id", channelId)
            put("channel_name", channelName)
            if (programId != null) put("program_id", programId)
            put("title", title)
            put("start_time_ms", startTimeMs)
            put("end_time_ms", endTimeMs)
            put("status", "pending")
            put("created_at", now)
            put("updated_at", now)
        }
        // With CONFLICT_IGNORE a clash on id or on the unique slot makes this return -1 instead of
        // throwing.
        val rowId = writableDatabase.insertWithOnConflict(
            "scheduled_recordings",
            null,
            cv,
            SQLiteDatabase.CONFLICT_IGNORE,
        )
        return rowId != -1L
    }

    /**
     * Returns the row whose `(channel_id, start_time_ms)` matches
     * regardless of status, or null.
     */
    fun findByChannelStart(channelId: String, startTimeMs: Long): Row? {
        // The unique index allows at most one row per channel and start time, so the first cursor
        // row is the only one.
        readableDatabase.query(
            "scheduled_recordings",
            arrayOf("id", "channel_id", "channel_name", "title", "start_time_ms", "end_time_ms", "status", "output_path"),
            "channel_id = ? AND start_time_ms = ?",
            arrayOf(channelId, startTimeMs.toString()),
            null,
            null,
            null,
        ).use { c ->
            return if (c.moveToFirst()) {
                Row(
                    id = c.getString(0),
                    channelId = c.getString(1),
                    channelName = c.getString(2),
                    title = c.getString(3),
                    startTimeMs = c.getLong(4),
                    endTimeMs = c.getLong(5),
                    status = c.getString(6),
                    outputPath = if (c.isNull(7)) null else c.getString(7),
                )
            } else {
                null
            }
        }
    }

    /**
     * Returns rows whose end time is at or after sinceMs, so both running and recently finished
     * recordings are included, sorted by start time and capped at 200. For example, with sinceMs =
     * 1000 a row ending at 999 is left out and one ending at 1000 is kept.
     */
    fun listRecent(sinceMs: Long): List<Row> {
        val out = mutableListOf<Row>()
        readableDatabase.query(
            "scheduled_recordings",
            arrayOf("id", "channel_id", "channel_name", "title", "start_time_ms", "end_time_ms", "status", "output_path"),
            "end_time_ms >= ?",
            arrayOf(sinceMs.toString()),
            null,
            null,
            "start_time_ms ASC",
            "200",
        ).use { c ->
            while (c.moveToNext()) {
                out.add(
                    Row(
                        id = c.getString(0),
                        channelId = c.getString(1),
                        channelName = c.getString(2),
                        title = c.getString(3),
                        startTimeMs = c.getLong(4),
                        endTimeMs = c.getLong(5),
                        status = c.getString(6),
                        outputPath = if (c.isNull(7)) null else c.getString(7),
                    ),
                )
            }
        }
        return out
    }

    /**
     * Holds only the eight columns the native flow reads; outputPath is null until markStarted
     * sets it.
     */
    data class Row(
        val id: String,
        val channelId: String,
        val channelName: String,
        val title: String,
        val startTimeMs: Long,
        val endTimeMs: Long,
        val status: String,
        val outputPath: String?,
    )

    companion object {
        @Volatile private var instance: SchedulingDatabase? = null

        /**
         * Uses double-checked locking: the field is read without the lock first and checked again
         * inside synchronized, so only one helper is ever built. The context of the first caller
         * is the one used, through its applicationContext, and later contexts are ignored.
         */
        fun get(ctx: Context): SchedulingDatabase =
            instance ?: synchronized(this) {
                instance ?: SchedulingDatabase(ctx.applicationContext).also {
                    instance = it
                }
            }
    }
}
