/*
 * Exposes a USB volume, found by UUID through StorageManager, as a StorageTarget built on ordinary
 * java.io files. Every suspend operation runs on Dispatchers.IO and resolves paths afresh on each
 * call: volumeDirOrNull, then rootDirOrNull appending rootRel, then recordingsDirOrNull appending
 * tivra-recordings, with buffer sessions kept beside it under tivra-buffer. Writing paths let the
 * helpers create missing folders, while listing, reading, deleting and getBufferRootDirPath pass
 * create = false so they never create them. Failures come back as false, null, empty lists or -1,
 * except the two stream openers, which throw IOException.
 */
package com.example.iptv_client.storage

import android.content.Context
import android.os.Build
import android.os.storage.StorageManager
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Storage target backed by a directly mounted USB volume. All paths are plain
 * POSIX paths under the volume's `<rootRel>` directory.
 */
open class UsbDirectStorageTarget(
    private val context: Context,
    private val usbDescriptor: UsbDirectDescriptor,
) : StorageTarget(usbDescriptor), RawPathStorage {

    override suspend fun isAvailable(): Boolean = withContext(Dispatchers.IO) {
        val root = recordingsDirOrNull() ?: return@withContext false
        // The random UUID keeps the probe name from matching an existing recording or another
        // concurrent probe.
        val probe = File(root, "tivra-probe-${UUID.randomUUID()}")
        try {
            // Writing one byte proves the recordings folder accepts new files; any exception,
            // including a missing volume below the root, yields false.
            FileOutputStream(probe).use { it.write(0) }
            probe.delete()
            true
        } catch (t: Throwable) {
            Log.w(TAG, "isAvailable: probe failed: ${t.message}")
            runCatching { probe.delete() }
            false
        }
    }

    override suspend fun isRawWritable(): Boolean = withContext(Dispatchers.IO) {
        val dirPath = getRecordingsDirPath() ?: return@withContext false
        // Unlike isAvailable, this goes through getRecordingsDirPath, which creates the folders
        // before probing.
        val probe = File(dirPath, "tivra-probe-${UUID.randomUUID()}.bin")
        try {
            FileOutputStream(probe).use { out ->
                out.write(ByteArray(4096))
                // Syncing the descriptor forces the 4096 bytes to the device rather than only the
                // page cache, so a read-only or failing medium shows up here.
                out.fd.sync()
            }
            runCatching { probe.delete() }
            true
        } catch (t: Throwable) {
            Log.w(TAG, "isRawWritable: raw write failed at $dirPath: ${t.message}")
            runCatching { probe.delete() }
            false
        }
    }

    override suspend fun getRecordingsDirPath(): String? = withContext(Dispatchers.IO) {
        recordingsDirOrNull()?.absolutePath
    }

    override suspend fun getBufferRootDirPath(): String? = withContext(Dispatchers.IO) {
        // With create = false this is null until rootRel exists; the returned tivra-buffer path
        // itself may not exist yet.
        val root = rootDirOrNull(create = false) ?: return@withContext null
        File(root, BUFFER_DIR).absolutePath
    }

    /**
     * Returns (creating it if needed) a writable subdirectory for a buffer
     * session under `<rootRel>/tivra-buffer`, or `null` if it cannot be
     * created or is not writable.
     */
    override suspend fun getBufferDirPath(bufferId: String): String? = withContext(Dispatchers.IO) {
        val root = rootDirOrNull() ?: return@withContext null
        val bufRoot = File(root, BUFFER_DIR)
        val dir = File(bufRoot, bufferId)
        // An existing folder skips mkdirs but must still pass the canWrite check below.
        if (!dir.exists()) {
            val ok = dir.mkdirs()
            if (!ok) {
                Log.w(TAG, "getBufferDirPath: mkdirs failed at ${dir.absolutePath}")
                return@withContext null
            }
        }
        if (!dir.canWrite()) {
            Log.w(TAG, "getBufferDirPath: ${dir.absolutePath} not writable")
            return@withContext null
        }
        dir.absolutePath
    }

    override suspend fun list(): List<StorageEntry> = withContext(Dispatchers.IO) {
        val dir = recordingsDirOrNull(create = false) ?: return@withContext emptyList()
        // Only plain files directly in the folder are listed; listFiles returns null on an I/O
        // error, which the elvis turns into an empty list.
        dir.listFiles { f -> f.isFile }?.map { f ->
            StorageEntry(f.name, f.length(), f.lastModified())
        } ?: emptyList()
    }

    override suspend fun listRecordingsTs(): List<StorageEntry> = withContext(Dispatchers.IO) {
        val dir = recordingsDirOrNull(create = false) ?: return@withContext emptyList()
        // The suffix test is case-sensitive, so a name ending in .TS is left out.
        dir.listFiles { f -> f.isFile && f.name.endsWith(".ts") }?.map { f ->
            StorageEntry(f.name, f.length(), f.lastModified())
        } ?: emptyList()
    }

    override suspend fun openInputStream(filename: String): InputStream =
        withContext(Dispatchers.IO) {
            val dir = recordingsDirOrNull(create = false)
                ?: throw IOException("USB volume ${usbDescriptor.volumeUuid} not mounted")
            val f = File(dir, filename)
            // A missing file raises IOException naming the file instead of reaching
            // FileInputStream.
            if (!f.exists()) throw IOException("file not found: $filename")
            FileInputStream(f)
        }

    override suspend fun openOutputStream(filename: String): OutputStream =
        withContext(Dispatchers.IO) {
            val dir = recordingsDirOrNull()
                ?: throw IOException("USB volume ${usbDescriptor.volumeUuid} not mounted")
            // The filename may contain slashes, so it can point into a subfolder of the recordings
            // directory.
            val f = File(dir, filename)
            // mkdirs on the parent if the caller passed a nested path.
            f.parentFile?.let { if (!it.exists()) it.mkdirs() }
            // FileOutputStream truncates an existing file of the same name; the caller must close
            // the stream.
            FileOutputStream(f)
        }

    override suspend fun delete(filename: String): Boolean = withContext(Dispatchers.IO) {
        val dir = recordingsDirOrNull(create = false) ?: return@withContext false
        val f = File(dir, filename)
        // Short-circuits to false when the file is absent, so delete is only tried on existing
        // paths.
        f.exists() && f.delete()
    }

    override suspend fun getFreeBytes(): Long = withContext(Dispatchers.IO) {
        try {
            // Space is measured for the whole volume, not rootRel; -1 also covers API levels below
            // 30, where volumeDirOrNull is null.
            volumeDirOrNull()?.usableSpace ?: -1L
        } catch (t: Throwable) {
            Log.w(TAG, "getFreeBytes: ${t.message}")
            -1L
        }
    }

    override suspend fun getTotalBytes(): Long = withContext(Dispatchers.IO) {
        try {
            volumeDirOrNull()?.totalSpace ?: -1L
        } catch (t: Throwable) {
            -1L
        }
    }

    // --- helpers ---

    /**
     * Resolves the mount directory of the USB volume whose UUID matches
     * [UsbDirectDescriptor.volumeUuid] (case-insensitive). Returns `null`
     * below API 30 or when no mounted volume matches; in the latter case the
     * known volumes are logged.
     *
     * This method does **not** append `rootRel`; [rootDirOrNull] does that.
     */
    internal open fun volumeDirOrNull(): File? {
        // StorageVolume.getDirectory exists only from API 30, so older devices have no resolvable
        // volume.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null
        val sm = context.getSystemService(Context.STORAGE_SERVICE) as StorageManager
        // Volumes with a null uuid never match; if several match, the first in the list wins.
        val mounted = sm.storageVolumes.firstOrNull { v ->
            v.uuid?.equals(usbDescriptor.volumeUuid, ignoreCase = true) == true
        }
        val result = mounted?.directory
        if (result == null) {
            Log.w(
                TAG,
                "volumeDirOrNull: no mounted volume with uuid=${usbDescriptor.volumeUuid} " +
                    "(volumes=${sm.storageVolumes.joinToString { "${it.uuid}:${it.directory?.path}" }})",
            )
        }
        return result
    }

    companion object {
        const val BUFFER_DIR = "tivra-buffer"
        const val RECORDINGS_DIR = "tivra-recordings"
        private const val TAG = "TivraUsbDirectTarget"

        val ROOT_CANDIDATES: List<String> = listOf(
            "Download/TIVRA",
            "Movies/TIVRA",
        )
    }

    /**
     * Effective storage root as a `File`. Single-hop POSIX path — no SAF.
     * Resolves `volumeDir` + [UsbDirectDescriptor.rootRel], creating it when
     * [create] is set.
     */
    fun rootDirOrNull(create: Boolean = true): File? {
        val volDir = volumeDirOrNull() ?: return null
        val target = File(volDir, usbDescriptor.rootRel)
        // When create is false or the folder already exists, readiness is just existence; for
        // example create = false with rootRel absent returns null.
        val ready = if (create && !target.exists()) {
            target.mkdirs().also { ok ->
                if (!ok) Log.w(TAG, "rootDirOrNull: mkdirs failed at ${target.absolutePath}")
            }
        } else target.exists()
        return if (ready) target else null
    }

    /**
     * Recordings directory under the effective root.
     */
    fun recordingsDirOrNull(create: Boolean = true): File? {
        val root = rootDirOrNull(create) ?: return null
        val rec = File(root, RECORDINGS_DIR)
        if (create && !rec.exists()) {
            val ok = rec.mkdirs()
            if (!ok) {
                Log.w(TAG, "recordingsDirOrNull: mkdirs failed at ${rec.absolutePath}")
                return null
            }
        }
        // With create = false a missing recordings folder gives null, which list and
        // listRecordingsTs turn into an empty list.
        return rec.takeIf { it.exists() }
    }

}
