package com.example.iptv_client.storage

import java.io.InputStream
import java.io.OutputStream
import java.util.Properties
import jcifs.CIFSContext
import jcifs.config.PropertyConfiguration
import jcifs.context.BaseContext
import jcifs.smb.NtlmPasswordAuthenticator
import jcifs.smb.SmbFile
import jcifs.smb.SmbRandomAccessFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * SMB/CIFS storage target backed by jcifs-ng 2.
 *
 * Configuration lives in a per-target [CIFSContext] built from a
 * [PropertyConfiguration] + [BaseContext] + [NtlmPasswordAuthenticator].
 * Callers construct with the saved [SmbDescriptor] and a password.
 *
 * Every public method wraps the underlying blocking call in
 * [withContext(Dispatchers.IO)].
 */
class SmbStorageTarget(
    descriptor: SmbDescriptor,
    private val password: String,
) : StorageTarget(descriptor) {

    private val smbDescriptor: SmbDescriptor
        get() = descriptor as SmbDescriptor

    /** The CIFS context, built on first use. */
    private val ctx: CIFSContext by lazy { buildContext() }

    /** Dialect recorded on the first operation that reaches the share;
     *  null until then. */
    @Volatile
    var lastNegotiatedDialect: String? = null
        internal set

    private fun buildContext(): CIFSContext {
        return buildContextFor(smbDescriptor.username, password)
    }

    /**
     * List only directories at the root of this descriptor's share+subPath.
     * Filters out hidden entries (names starting with '.') and returns
     * the names sorted. Throws on transport error (vs the lenient [list]).
     */
    suspend fun listDirsOrThrow(): List<String> = withContext(Dispatchers.IO) {
        val root = fileFor("")
        recordDialectOnce(root)
        root.listFiles()
            .filter { it.isDirectory }
            .map { it.name.trimEnd('/') }
            .filterNot { it.startsWith(".") }
            .sorted()
    }

    private fun fileFor(filename: String): SmbFile {
        return SmbFile(buildSmbUrl(smbDescriptor.server, smbDescriptor.share,
                                   smbDescriptor.subPath, filename), ctx)
    }

    override suspend fun getFreeBytes(): Long = withContext(Dispatchers.IO) {
        try {
            // Long.MAX_VALUE is treated as unknown.
            fileFor("").diskFreeSpace.takeIf { it != Long.MAX_VALUE } ?: -1L
        } catch (t: Throwable) {
            android.util.Log.w(TAG, "getFreeBytes failed: ${t.message}")
            -1L
        }
    }

    override suspend fun getTotalBytes(): Long = withContext(Dispatchers.IO) {
        // Total size isn't available; -1 means unknown.
        -1L
    }

    override suspend fun openOutputStream(filename: String): OutputStream = withContext(Dispatchers.IO) {
        ensureParentDirs(filename)
        val f = fileFor(filename)
        recordDialectOnce(f)
        f.openOutputStream(false)        // false = truncate
    }

    /**
     * Create the configured `subPath` on the share if it doesn't already
     * exist. Returns true if the share + subPath are reachable after the
     * call (created or already existed), false on transport failure.
     */
    suspend fun ensureSubPathExists(): Boolean = withContext(Dispatchers.IO) {
        if (smbDescriptor.subPath.isEmpty()) return@withContext true
        try {
            // URL targeting the share+subPath itself as a directory; an empty
            // filename makes buildSmbUrl end it with a trailing slash.
            val dirUrl = buildSmbUrl(smbDescriptor.server, smbDescriptor.share,
                                     smbDescriptor.subPath, "")
            val dir = SmbFile(dirUrl, ctx)
            recordDialectOnce(dir)
            if (!dir.exists()) dir.mkdirs()
            true
        } catch (t: Throwable) {
            android.util.Log.w(TAG, "ensureSubPathExists failed: ${t.message}")
            false
        }
    }

    override suspend fun openInputStream(filename: String): InputStream = withContext(Dispatchers.IO) {
        val f = fileFor(filename)
        recordDialectOnce(f)
        f.openInputStream()
    }

    /**
     * Open [filename] for reading starting at [startByte]. Uses
     * `SmbRandomAccessFile` so the file can be seeked once before the
     * returned stream is read. Errors propagate to the caller.
     */
    suspend fun openInputStreamAt(filename: String, startByte: Long): InputStream =
        withContext(Dispatchers.IO) {
            val f = fileFor(filename)
            recordDialectOnce(f)
            val raf = SmbRandomAccessFile(f, "r")
            if (startByte > 0) raf.seek(startByte)
            SmbRandomAccessInputStream(raf)
        }

    /**
     * Returns the file size in bytes, or null if it is missing, a
     * directory, or on any I/O failure.
     */
    suspend fun statFile(filename: String): Long? = withContext(Dispatchers.IO) {
        try {
            val f = fileFor(filename)
            recordDialectOnce(f)
            if (!f.exists() || f.isDirectory) null else f.length()
        } catch (t: Throwable) {
            android.util.Log.w(TAG, "statFile($filename) failed: ${t.message}")
            null
        }
    }

    override suspend fun delete(filename: String): Boolean = withContext(Dispatchers.IO) {
        try {
            val f = fileFor(filename)
            if (!f.exists()) return@withContext false
            f.delete(); true
        } catch (t: Throwable) {
            android.util.Log.w(TAG, "delete($filename) failed: ${t.message}")
            false
        }
    }

    override suspend fun list(): List<StorageEntry> = withContext(Dispatchers.IO) {
        try { listOrThrow() } catch (t: Throwable) {
            android.util.Log.w(TAG, "list() failed: ${t.message}"); emptyList()
        }
    }

    /**
     * Lists the files at the root of this descriptor's `share + subPath`,
     * propagating any transport error so a caller can distinguish
     * "empty share" from "network unreachable". The lenient [list]
     * swallows errors and returns empty.
     *
     * Non-recursive and files-only.
     */
    suspend fun listOrThrow(): List<StorageEntry> = withContext(Dispatchers.IO) {
        val f = fileFor("")
        recordDialectOnce(f)
        f.listFiles()
            .filterNot { it.isDirectory }
            .map {
                val mtime = it.lastModified()
                StorageEntry(it.name.trimEnd('/'), it.length(), mtime)
            }
    }

    /**
     * Recursively walks the configured subPath + all its descendants,
     * returning every file whose extension (case-insensitive, no leading
     * dot) appears in [extensions]. Directories are descended; the
     * per-file `relPath` lets the caller group by folder.
     *
     * Bounded by [maxDepth] AND a hard total-file cap.
     */
    override suspend fun walk(maxDepth: Int, extensions: Set<String>): List<WalkEntry> =
        withContext(Dispatchers.IO) {
            val out = mutableListOf<WalkEntry>()
            try {
                val rootDir = fileFor("")
                recordDialectOnce(rootDir)
                // Kick off the recursion from the configured subPath root.
                // Empty rel-prefix so `relPath` of each found entry is
                // relative to that root.
                walkDir(rootDir, "", 0, maxDepth, extensions, out)
            } catch (t: Throwable) {
                android.util.Log.w(TAG, "walk: root listing failed: ${t.message}")
            }
            out
        }

    private fun walkDir(
        dir: SmbFile,
        relPrefix: String,
        depth: Int,
        maxDepth: Int,
        extensions: Set<String>,
        out: MutableList<WalkEntry>,
    ) {
        if (depth > maxDepth) return
        // Hard file-count ceiling.
        if (out.size >= MAX_WALK_ENTRIES) return
        val children = try { dir.listFiles() } catch (t: Exception) {
            android.util.Log.w(TAG, "walk: list failed at $relPrefix: ${t.message}"); return
        }
        for (child in children) {
            if (out.size >= MAX_WALK_ENTRIES) return
            try {
                val name = child.name.trimEnd('/')
                if (child.isDirectory) {
                    walkDir(child, "$relPrefix$name/", depth + 1, maxDepth, extensions, out)
                    continue
                }
                val ext = name.substringAfterLast('.', "").lowercase()
                if (ext !in extensions) continue
                out.add(WalkEntry(
                    relativePath = "$relPrefix$name",
                    name = name,
                    sizeBytes = child.length(),
                    lastModifiedMs = child.lastModified(),
                ))
            } catch (t: Exception) {
                android.util.Log.w(TAG, "walk: entry failed under $relPrefix: ${t.message}")
            }
        }
    }

    override suspend fun isAvailable(): Boolean = withContext(Dispatchers.IO) {
        try {
            val root = fileFor("")
            recordDialectOnce(root)
            root.exists()
        } catch (t: Throwable) {
            android.util.Log.w(TAG, "isAvailable failed: ${t.message}"); false
        }
    }

    /** Creates the parent directories of [filename] on the share if missing. */
    private fun ensureParentDirs(filename: String) {
        val slash = filename.lastIndexOf('/')
        if (slash <= 0) return
        val parent = filename.substring(0, slash + 1)
        val pf = SmbFile(buildSmbUrl(smbDescriptor.server, smbDescriptor.share,
                                     smbDescriptor.subPath, parent), ctx)
        if (!pf.exists()) pf.mkdirs()
    }

    /**
     * Capture the negotiated dialect once via the tree handle's
     * `isSMB2` probe.
     */
    private fun recordDialectOnce(file: SmbFile) {
        if (lastNegotiatedDialect != null) return
        lastNegotiatedDialect = negotiatedDialectFor(file)
    }

    private fun negotiatedDialectFor(file: SmbFile): String {
        return try {
            file.treeHandle.use { tree ->
                if (tree.isSMB2) "SMB2" else "SMB1"
            }
        } catch (t: Throwable) {
            android.util.Log.d(TAG, "negotiatedDialectFor: ${t.message}")
            "Unknown"
        }
    }

    companion object {
        private const val TAG = "TivraSmbTarget"

        /**
         * Build the jcifs property map. Extracted out of [buildContextFor]
         * so it can be inspected without constructing a
         * `PropertyConfiguration` -> `BaseContext` -> `withCredentials`
         * round-trip.
         */
        fun buildJcifsProperties(): Properties = Properties().apply {
            setProperty("jcifs.smb.client.dfs.disabled", "true")

            setProperty("jcifs.smb.client.enableSMB2", "true")
            setProperty("jcifs.smb.client.disableSMB1", "false")

            setProperty("jcifs.smb.client.minVersion", "")
            setProperty("jcifs.smb.client.maxVersion", "")

            // Timeouts in milliseconds.
            setProperty("jcifs.smb.client.soTimeout", "30000")
            setProperty("jcifs.smb.client.connTimeout", "10000")
            setProperty("jcifs.smb.client.responseTimeout", "30000")

            setProperty("jcifs.netbios.cachePolicy", "-1")
            setProperty("jcifs.smb.client.signingPreferred", "false")
        }

        /**
         * Build a jcifs-ng 2 [CIFSContext] for the given credentials.
         * Empty username and password select anonymous (NULL)
         * authentication.
         */
        fun buildContextFor(username: String, password: String): CIFSContext {
            return BaseContext(
                PropertyConfiguration(buildJcifsProperties())
            ).withCredentials(
                if (username.isEmpty() && password.isEmpty())
                     NtlmPasswordAuthenticator(
                         NtlmPasswordAuthenticator.AuthenticationType.NULL
                     )
                else NtlmPasswordAuthenticator("", username, password)
            )
        }

        /**
         * Lists share names on [server] by listing `smb://<server>/`.
         * Empty names and names ending in `$` (hidden/administrative
         * shares) are dropped; the rest are returned sorted.
         *
         * Runs on Dispatchers.IO. Transport/auth failures propagate.
         */
        suspend fun listShares(
            server: String, username: String, password: String
        ): List<String> = withContext(Dispatchers.IO) {
            val ctx = buildContextFor(username, password)
            val root = SmbFile("smb://$server/", ctx)
            root.listFiles()
                .map { it.name.trimEnd('/') }
                .filter { it.isNotEmpty() }
                .filterNot { it.endsWith("\$") }       // admin$ / IPC$
                .sorted()
        }

        /** Convert our descriptor + filename into a jcifs-ng SMB URL.
         *  The caller passes [filename] relative to the share root (and
         *  optional [subPath] under it).
         *
         *  1. `filename` is allowed to contain `/` (parent-dir lookups
         *     for ensureParentDirs need it); we forward it verbatim.
         *  2. `SmbFile` treats `x` and `x/` differently: without a
         *     trailing slash it expects a file, with one it expects a
         *     directory. A dir-listing caller passes `filename == ""`;
         *     we then end the URL with `/` so jcifs reads the dir entry. */
        fun buildSmbUrl(
            server: String,
            share: String,
            subPath: String,
            filename: String,
        ): String = buildString {
            append("smb://"); append(server); append("/"); append(share)
            if (subPath.isNotEmpty()) {
                append("/")
                append(subPath.trimEnd('/'))
            }
            if (filename.isEmpty()) {
                append("/")
            } else {
                append("/")
                append(filename)
            }
        }
    }
}
