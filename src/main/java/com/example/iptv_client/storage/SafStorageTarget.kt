package com.example.iptv_client.storage

import android.content.Context
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.documentfile.provider.DocumentFile
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Storage target backed by a SAF tree URI chosen by the user.
 *
 * Files are listed, read, written and deleted by name in the tree's
 * `tivra-recordings` folder, the one [getRecordingsDirPath] resolves, so a
 * descriptor pointing at `/storage/emulated/0/Movies` treats `foo.mp4`
 * as `/storage/emulated/0/Movies/tivra-recordings/foo.mp4`. [walk] covers
 * the whole tree.
 */
open class SafStorageTarget(
    private val context: Context,
    descriptor: SafDescriptor,
) : StorageTarget(descriptor), RawPathStorage {
    private val treeUri: Uri = Uri.parse(descriptor.treeUriString)

    private fun rootDocOrNull(): DocumentFile? = DocumentFile.fromTreeUri(context, treeUri)

    /** The tree's `tivra-recordings` folder, created when missing. */
    private fun filesDocOrNull(): DocumentFile? {
        val root = rootDocOrNull() ?: return null
        return root.findFile("tivra-recordings")?.takeIf { it.isDirectory }
            ?: root.createDirectory("tivra-recordings")
    }

    /**
     * Resolve the real filesystem directory backing our SAF tree URI on
     * API 30+. Returns null on older APIs or if no mounted volume matches.
     */
    @androidx.annotation.RequiresApi(Build.VERSION_CODES.R)
    private fun volumeDirOrNull(): File? {
        // The method returns null on releases before R even though callers also check, so reaching
        // it from an older release never touches the API 30 calls below.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null
        val sm = context.getSystemService(Context.STORAGE_SERVICE)
            as android.os.storage.StorageManager

        // Primary path: `getStorageVolume(treeUri)`. If it throws
        // IllegalArgumentException, fall back to matching the tree URI's
        // volume UUID against the mounted storageVolumes list.
        val viaUri = try {
            // A volume that resolves but has no directory (for example, not mounted) gives null
            // here and falls through to the UUID match below, just as the exception does.
            sm.getStorageVolume(treeUri).directory
        } catch (e: IllegalArgumentException) {
            Log.w(TAG, "volumeDirOrNull: getStorageVolume($treeUri) threw (${e.message}); trying UUID match")
            null
        }
        if (viaUri != null) {
            Log.i(TAG, "volumeDirOrNull: resolved via getStorageVolume → ${viaUri.path}")
            return viaUri
        }

        // Fallback: parse tree URI doc id ("<UUID>:..." or "primary:..."),
        // then walk `storageVolumes` looking for a matching UUID.
        val docId = treeVolumeId(treeUri)
        if (docId == null) {
            Log.w(TAG, "volumeDirOrNull: no volume id in $treeUri")
            return null
        }
        // UUIDs are compared ignoring case. A "primary" id matches the primary volume, which
        // reports no uuid.
        val matched = sm.storageVolumes.firstOrNull { vol ->
            vol.uuid?.equals(docId, ignoreCase = true) == true || (docId == "primary" && vol.isPrimary)
        }?.directory
        if (matched == null) {
            Log.w(
                TAG,
                "volumeDirOrNull: no mounted StorageVolume with uuid=$docId " +
                    "(volumes=${sm.storageVolumes.joinToString { "${it.uuid}:${it.directory?.path}" }})",
            )
        } else {
            Log.i(TAG, "volumeDirOrNull: resolved uuid=$docId via storageVolumes → ${matched.path}")
        }
        return matched
    }

    /**
     * Extract the SAF volume id from a tree URI. The document id has the
     * shape `"<volumeId>:<subpath>"`. For SD cards `volumeId` is the
     * exFAT UUID; for internal storage it's the literal `"primary"`.
     * Returns null if the URI has no last path segment, and the whole
     * segment if it contains no colon.
     */
    internal fun treeVolumeId(uri: Uri): String? {
        // `lastPathSegment` on a tree URI returns "<volumeId>:<relpath>".
        val seg = uri.lastPathSegment ?: return null
        // For "1234-ABCD:Movies" this gives "1234-ABCD". A segment with no colon is returned
        // whole, while extractTreeSubPath returns "" for the same input.
        val colon = seg.indexOf(':')
        return if (colon < 0) seg else seg.substring(0, colon)
    }

    private fun walkDoc(
        dir: DocumentFile,
        relPrefix: String,
        depth: Int,
        maxDepth: Int,
        extensions: Set<String>,
        out: MutableList<WalkEntry>,
    ) {
        // The root is depth 0, so maxDepth 0 collects only the root's own files. Subdirectories at
        // maxDepth are entered but return here without listing.
        if (depth > maxDepth) return
        // The cap is checked before listing and again per child because `out` is shared across the
        // whole recursion, so the 50,000 limit holds for the entire walk.
        if (out.size >= MAX_WALK_ENTRIES) return
        val children = try {
            dir.listFiles()
        } catch (e: Throwable) {
            Log.w(TAG, "walk: listFiles failed at $relPrefix: ${e.message}")
            return
        }
        for (child in children) {
            if (out.size >= MAX_WALK_ENTRIES) return
            // Each child gets its own try, so one unreadable entry is skipped and logged without
            // aborting its siblings.
            try {
                val name = child.name ?: continue
                if (child.isDirectory) {
                    walkDoc(child, "$relPrefix$name/", depth + 1, maxDepth, extensions, out)
                } else if (child.isFile) {
                    // The comparison is lowercase and dot-free, so `extensions` must hold entries
                    // like "ts". "a.TAR.gz" yields "gz", and a name without a dot yields "".
                    val ext = name.substringAfterLast('.', "").lowercase()
                    if (ext in extensions) {
                        out += WalkEntry(
                            relativePath = "$relPrefix$name",
                            name = name,
                            sizeBytes = child.length(),
                            lastModifiedMs = child.lastModified(),
                        )
                    }
                }
            } catch (e: Throwable) {
                Log.w(TAG, "walk: entry failed under $relPrefix: ${e.message}")
            }
        }
    }

    companion object {
        private const val TAG = "TivraSafTarget"
    }

    override suspend fun isAvailable(): Boolean = withContext(Dispatchers.IO) {
        // Tree URI must still have persisted write permission.
        val hasPerm = context.contentResolver.persistedUriPermissions.any {
            it.uri == treeUri && it.isWritePermission
        }
        // The persisted-permission check comes first because it needs no document access. A
        // revoked grant is logged and reported as unavailable.
        if (!hasPerm) return@withContext false.also {
            Log.w(TAG, "isAvailable: tree URI permission revoked")
        }
        val root = rootDocOrNull() ?: return@withContext false
        if (!root.exists()) return@withContext false
        if (!root.canWrite()) return@withContext false
        // Probe by creating and deleting a tiny file.
        val probe = "tivra-probe-${UUID.randomUUID()}"
        runCatching {
            // `return@withContext` exits the whole function from inside the inline runCatching. A
            // null createFile counts as unavailable, and the delete result is ignored.
            val child = root.createFile("application/octet-stream", probe)
                ?: return@withContext false
            child.delete()
            true
        }.getOrElse {
            Log.w(TAG, "isAvailable: probe failed: ${it.message}")
            false
        }
    }

    override suspend fun getBufferDirPath(bufferId: String): String? = withContext(Dispatchers.IO) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return@withContext null
        val vol = volumeDirOrNull() ?: return@withContext null
        // The user picked a sub-tree (e.g. /Movies). Honor it by mirroring
        // the same relative path under the volume root.
        val relSubPath = extractTreeSubPath(treeUri)
        // With tree "primary:Movies" and volume /storage/emulated/0, this gives
        // /storage/emulated/0/Movies. Picking the volume root leaves the sub-path empty, so the
        // volume directory is used as is.
        val base = if (relSubPath.isBlank()) File(vol.path) else File(vol.path, relSubPath)
        val dir = File(File(base, "tivra-buffer"), bufferId)
        // mkdirs returns false when nothing was created, so an existing directory is checked first
        // to avoid reporting that case as a failure.
        if (!dir.exists() && !dir.mkdirs()) {
            Log.w(TAG, "getBufferDirPath: mkdirs failed at ${dir.absolutePath}")
            return@withContext null
        }
        // The directory is created before writability is checked, so a path is returned only if it
        // exists and reports canWrite.
        if (!dir.canWrite()) {
            Log.w(TAG, "getBufferDirPath: ${dir.absolutePath} not writable (canWrite=false)")
            return@withContext null
        }
        Log.i(TAG, "getBufferDirPath: using ${dir.absolutePath} (canWrite=true)")
        dir.absolutePath
    }

    override suspend fun getBufferRootDirPath(): String? = withContext(Dispatchers.IO) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return@withContext null
        val vol = volumeDirOrNull() ?: return@withContext null
        val relSubPath = extractTreeSubPath(treeUri)
        val base = if (relSubPath.isBlank()) File(vol.path) else File(vol.path, relSubPath)
        // Unlike getBufferDirPath, this neither creates nor checks the directory.
        File(base, "tivra-buffer").absolutePath
    }

    override suspend fun getRecordingsDirPath(): String? = withContext(Dispatchers.IO) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return@withContext null
        val vol = volumeDirOrNull() ?: return@withContext null
        val relSubPath = extractTreeSubPath(treeUri)
        val base = if (relSubPath.isBlank()) File(vol.path) else File(vol.path, relSubPath)
        val dir = File(base, "tivra-recordings")
        // This creates the directory as a side effect, including when listRecordingsTs or
        // isRawWritable call it.
        if (!dir.exists() && !dir.mkdirs()) {
            Log.w(TAG, "getRecordingsDirPath: mkdirs failed at ${dir.absolutePath}")
            return@withContext null
        }
        dir.absolutePath
    }

    override suspend fun listRecordingsTs(): List<StorageEntry> = withContext(Dispatchers.IO) {
        val path = getRecordingsDirPath() ?: return@withContext emptyList()
        val dir = File(path)
        if (!dir.exists() || !dir.isDirectory) return@withContext emptyList()
        // The suffix match is case-sensitive, so "clip.TS" is not listed.
        dir.listFiles { f -> f.isFile && f.name.endsWith(".ts") }
            ?.map { f -> StorageEntry(name = f.name, sizeBytes = f.length(), lastModifiedMs = f.lastModified()) }
            ?: emptyList()
    }

    override suspend fun isRawWritable(): Boolean = withContext(Dispatchers.IO) {
        val path = getRecordingsDirPath()
        if (path == null) {
            Log.w(TAG, "isRawWritable: getRecordingsDirPath returned null")
            return@withContext false
        }
        // A random name keeps the probe from overwriting a real file.
        val probe = File(path, "tivra-probe-${UUID.randomUUID()}.bin")
        runCatching {
            java.io.FileOutputStream(probe).use { fos ->
                fos.write(ByteArray(4096))
                // Syncing forces the 4 KiB to storage, so a write the volume rejects fails here
                // rather than later.
                fos.fd.sync()
            }
            Log.i(TAG, "isRawWritable: raw POSIX write OK at $path")
            runCatching { probe.delete() }
            true
        }.getOrElse {
            Log.w(TAG, "isRawWritable: raw write failed at $path: ${it.message}")
            runCatching { probe.delete() }
            false
        }
    }

    override suspend fun getFreeBytes(): Long = withContext(Dispatchers.IO) {
        // -1 means unknown: releases before R, or no resolvable volume.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return@withContext -1L
        val vol = volumeDirOrNull() ?: return@withContext -1L
        try {
            File(vol.path).usableSpace
        } catch (e: SecurityException) {
            Log.w(TAG, "getFreeBytes: usableSpace denied: ${e.message}")
            -1L
        }
    }

    override suspend fun getTotalBytes(): Long = withContext(Dispatchers.IO) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return@withContext -1L
        val vol = volumeDirOrNull() ?: return@withContext -1L
        try {
            File(vol.path).totalSpace
        } catch (e: SecurityException) {
            -1L
        }
    }

    override suspend fun list(): List<StorageEntry> = withContext(Dispatchers.IO) {
        val root = filesDocOrNull() ?: return@withContext emptyList()
        // Only top-level files are listed. A document with no name appears with filename "".
        root.listFiles()
            .filter { it.isFile }
            .map {
                StorageEntry(
                    name = it.name ?: "",
                    sizeBytes = it.length(),
                    lastModifiedMs = it.lastModified(),
                )
            }
    }

    override suspend fun delete(filename: String): Boolean = withContext(Dispatchers.IO) {
        val root = filesDocOrNull() ?: return@withContext false
        root.findFile(filename)?.delete() ?: false
    }

    override suspend fun openInputStream(filename: String): InputStream = withContext(Dispatchers.IO) {
        val root = filesDocOrNull() ?: throw IOException("SAF tree URI not accessible")
        val child = root.findFile(filename) ?: throw IOException("file not found: $filename")
        context.contentResolver.openInputStream(child.uri)
            ?: throw IOException("openInputStream($filename) returned null")
    }

    override suspend fun openOutputStream(filename: String): OutputStream = withContext(Dispatchers.IO) {
        val root = filesDocOrNull() ?: throw IOException("SAF tree URI not accessible")
        // Delete an existing file with the same name before creating it anew.
        root.findFile(filename)?.delete()
        val newDoc = root.createFile("application/octet-stream", filename)
            ?: throw IOException("createFile($filename) returned null")
        // Mode "w" opens the new, empty document for writing.
        context.contentResolver.openOutputStream(newDoc.uri, "w")
            ?: throw IOException("openOutputStream($filename) returned null")
    }

    override suspend fun walk(maxDepth: Int, extensions: Set<String>): List<WalkEntry> =
        withContext(Dispatchers.IO) {
            val out = mutableListOf<WalkEntry>()
            val root = rootDocOrNull() ?: return@withContext out
            walkDoc(root, relPrefix = "", depth = 0, maxDepth, extensions, out)
            out
        }

    /**
     * Pull the sub-tree path out of a SAF tree URI, e.g.
     * `primary:Movies` → `"Movies"`. Returns empty when the user picked
     * the volume root.
     *
     * Tree URI shape: `content://.../tree/<volId>:<relPath>`.
     * The last path segment gives us `<volId>:<relPath>`.
     */
    private fun extractTreeSubPath(uri: Uri): String {
        val segment = uri.lastPathSegment ?: return ""
        val colon = segment.indexOf(':')
        // No colon means no sub-path, so the volume root is used.
        if (colon < 0) return ""
        return segment.substring(colon + 1)
    }
}
