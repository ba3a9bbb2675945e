package com.example.iptv_client

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import com.example.iptv_client.storage.StorageManager
import java.io.File
import kotlinx.coroutines.runBlocking

/**
 * The recording foreground service. Only the companion member the storage channel uses stands
 * here so far; the recording issue writes the service itself.
 */
class RecordingForegroundService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        /**
         * A recordings folder on a secondary volume (an SD card or USB drive the app can write to
         * without a grant) that has more free space than [internalFreeBytes], or null when none
         * does. The folder is created when missing.
         */
        @JvmStatic
        fun adoptedRecordingsDirOrNull(ctx: Context, internalFreeBytes: Long): String? {
            val best = ctx.getExternalFilesDirs(null)
                .drop(1)
                .filterNotNull()
                .maxByOrNull { it.usableSpace }
                ?: return null
            if (best.usableSpace <= internalFreeBytes) return null
            val dir = File(best, "recordings")
            return if (dir.isDirectory || dir.mkdirs()) dir.absolutePath else null
        }

        /**
         * Removes the buffer folders an earlier run left under the buffer target's root; the
         * folders of live buffer sessions stay.
         */
        @JvmStatic
        fun sweepOrphanedBufferDirs(ctx: Context) {
            val root = runBlocking { sweepTarget(StorageManager.get(ctx))?.let { sweepRootPath(it) } } ?: return
            val live = BufferChannelHandler.sessions.values.map { it.scratchDir.absolutePath }.toSet()
            File(root).listFiles { f -> f.isDirectory && f.absolutePath !in live }?.forEach { it.deleteRecursively() }
        }
    }
}
