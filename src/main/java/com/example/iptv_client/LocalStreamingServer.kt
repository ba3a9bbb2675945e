package com.example.iptv_client

import android.util.Log
import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.io.RandomAccessFile
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.net.SocketTimeoutException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Tiny embedded HTTP/1.1 server that serves local recording files,
 * HLS bundles and externally supplied streams over a loopback URL.
 *
 * Scope:
 *  - Single shared instance per process (see [get]).
 *  - Endpoints:
 *    - `GET /<id>.ts` with optional `Range: bytes=N-[M]`; id must map via
 *      [registerExternalRecording] or the in-progress resolver, else 404.
 *    - `GET /buffer/<id>/<resource>` and `GET /recording/<id>/<resource>`
 *      for HLS bundle files.
 *    - `GET /media/<id>.<ext>` for sources registered via
 *      [registerExternalMedia].
 *  - Bound ephemerally to 127.0.0.1:0 — loopback only, OS-assigned port.
 *  - At most [MAX_CLIENTS] concurrent connections; extra ones get a 503.
 *
 * Thread safety:
 *  - Singleton creation and test reset are guarded by `synchronized` on
 *    the companion; registries are concurrent maps and resolvers are
 *    `@Volatile`.
 *  - All socket I/O is on the accept thread + worker thread pool.
 */
class LocalStreamingServer private constructor(
    private val resolveSource: (String) -> StreamingSource?,
) {
    companion object {
        private const val TAG = "TivraStreamServer"
        /**
         * Also caps concurrent streams. Extra connections are answered 503 on the accept thread.
         */
        private const val MAX_CLIENTS = 4
        private const val CLIENT_HEADER_TIMEOUT_MS = 10_000
        /**
         * 64 KiB = 65536 bytes per read and per chunk.
         */
        private const val READ_BUFFER_BYTES = 64 * 1024
        /// Poll interval for live-recording tail-follow reads that have
        /// caught EOF on a still-growing file.
        private const val EOF_POLL_MS = 200L

        private val BUFFER_ID_RE = Regex("[A-Za-z0-9_-]+")
        private val MEDIA_EXTENSION_RE = Regex("[A-Za-z0-9]+")
        /**
         * Exactly six digits, for example seg-000042.m4s.
         */
        private val SEGMENT_FILE_RE = Regex("seg-\\d{6}\\.(m4s|ts)")
        private val INIT_SEGMENT_FILE_RE = Regex("init\\.mp4")

        @Volatile
        private var instance: LocalStreamingServer? = null

        /**
         * Resolves a buffer id to its bundle directory. `null` until
         * wired, which makes every `/buffer/<id>/...` request a 404.
         * `@Volatile` so worker threads see the registration.
         */
        @Volatile
        private var bufferDirResolver: ((String) -> String?)? = null

        /// Same role for recording bundles: resolves a `<recordingId>`
        /// to its bundle directory.
        @Volatile
        private var recordingDirResolver: ((String) -> String?)? = null

        /**
         * The port the singleton [instance] is actually bound to, or
         * null when the server isn't running. Callers read this when
         * composing a playback URL instead of assuming a fixed port.
         */
        @JvmStatic
        @Volatile
        var activePort: Int? = null
            internal set

        private val externalSources = ConcurrentHashMap<String, StreamingSource.Remote>()

        /**
         * Sources served under `/media/<id>.<ext>`. Kept apart from
         * [externalSources] so they keep their real extension and MIME
         * type instead of the `.ts` route.
         */
        private val externalMedia = ConcurrentHashMap<String, StreamingSource.Remote>()

        /**
         * Lazy resolver for tail-follow live-recording sources. When a
         * request arrives with an id not in [externalSources],
         * [inProgressResolver] may return a [StreamingSource.LocalFile]
         * for it. A null return → 404.
         */
        @Volatile
        private var inProgressResolver: ((String) -> StreamingSource.LocalFile?)? = null

        /** Returns the live singleton, starting it on first call. */
        @JvmStatic
        fun get(): LocalStreamingServer =
            instance ?: synchronized(this) {
                // Double-checked creation. instance is assigned only after start() returns, so
                // other threads never see a server without a port. If bind throws, instance stays
                // null and the next get() tries again.
                instance ?: LocalStreamingServer({ id ->
                    externalSources[id]
                        ?: inProgressResolver?.invoke(id)
                }).apply {
                    start()
                    instance = this
                }
            }

        /**
         * Returns a URL that serves [recordingId] as `/<id>.ts`, or `null`
         * when the id doesn't resolve to a source or the server has no
         * port.
         */
        @JvmStatic
        fun urlFor(recordingId: String): String? {
            val server = get()
            // Only externalSources and the in-progress resolver are consulted, so ids registered
            // through registerExternalMedia yield null here.
            server.resolveSource(recordingId) ?: return null
            val port = activePort ?: return null
            return "http://127.0.0.1:$port/$recordingId.ts"
        }

        /**
         * Registers a source whose bytes are pulled from [openAt] (called
         * with the start offset of each request) rather than a local file.
         * A non-negative [sizeBytes] is used for `Content-Length` and
         * `Content-Range`. Returns the loopback URL.
         */
        @JvmStatic
        fun registerExternalRecording(recordingId: String, sizeBytes: Long, openAt: (Long) -> InputStream): String {
            get() // ensure the server is bound before we look up its port
            // Stored before the port is read, so the mapping stays registered even if the error
            // below is thrown.
            externalSources[recordingId] = StreamingSource.Remote(sizeBytes, openAt)
            val port = activePort
                ?: error("server reported started but no port")
            val url = "http://127.0.0.1:$port/$recordingId.ts"
            Log.i(TAG, "registerExternalRecording: id=$recordingId size=$sizeBytes → $url")
            return url
        }

        /** Drop a [registerExternalRecording] mapping. Safe to call on unknown ids. */
        @JvmStatic
        fun unregisterExternalRecording(recordingId: String) {
            // A request that already resolved this source keeps streaming from it. Only new
            // requests get a 404.
            externalSources.remove(recordingId)
        }

        /**
         * Registers a source served under `/media/<id>.<ext>`, keeping the
         * real container [extension] (a leading `.` is stripped) so the URL
         * and `Content-Type` describe the actual bytes. [id] must match
         * `[A-Za-z0-9_-]+` to be routable. Same range handling as
         * [registerExternalRecording]. Returns the loopback URL.
         */
        @JvmStatic
        fun registerExternalMedia(
            id: String,
            extension: String,
            sizeBytes: Long,
            openAt: (Long) -> InputStream,
        ): String {
            get() // ensure the server is bound before we look up its port
            // Only one leading dot is stripped. The extension isn't stored; it only shapes the
            // returned URL.
            val ext = extension.removePrefix(".")
            // The id isn't validated here. Ids that fail `[A-Za-z0-9_-]+` are stored, but no
            // request can reach them.
            externalMedia[id] = StreamingSource.Remote(sizeBytes, openAt)
            val port = activePort
                ?: error("server reported started but no port")
            val url = "http://127.0.0.1:$port/media/$id.$ext"
            Log.i(TAG, "registerExternalMedia: id=$id ext=$ext size=$sizeBytes → $url")
            return url
        }

        /** Drop a [registerExternalMedia] mapping. Safe on unknown ids. */
        @JvmStatic
        fun unregisterExternalMedia(id: String) {
            externalMedia.remove(id)
        }

        /**
         * Install (or clear, with null) the tail-follow resolver. It is
         * consulted at request time for ids not in [externalSources].
         */
        @JvmStatic
        fun setInProgressResolver(resolver: ((String) -> StreamingSource.LocalFile?)?) {
            inProgressResolver = resolver
        }

        /**
         * Install (or clear, with null) the resolver mapping a buffer id
         * to its bundle directory, used by `/buffer/<id>/...`.
         */
        @JvmStatic
        fun setBufferDirResolver(resolver: ((String) -> String?)?) {
            bufferDirResolver = resolver
        }

        /**
         * Install (or clear, with null) the resolver mapping a recording
         * id to its bundle directory, used by `/recording/<id>/...` and
         * [recordingPlaybackUrlFor].
         */
        @JvmStatic
        fun setRecordingDirResolver(resolver: ((String) -> String?)?) {
            recordingDirResolver = resolver
        }

        /**
         * Resolve the playback URL for a recording:
         *
         * 1. If `<dir>/recording.ts` exists, return its absolute `file://` URI.
         * 2. Otherwise, if `<dir>/index.m3u8` exists and the server has a
         *    port, return `http://127.0.0.1:<port>/recording/<id>/index.m3u8`.
         * 3. Otherwise return null.
         */
        @JvmStatic
        fun recordingPlaybackUrlFor(recordingId: String): String? {
            get()
            val resolver = recordingDirResolver ?: return null
            val dir = resolver(recordingId) ?: return null
            val file = File(dir, "recording.ts")
            if (file.exists()) {
                // A finished single-file recording takes precedence and is returned as a direct
                // file URI that doesn't use the server.
                return "file://${file.absolutePath}"
            }
            // The HLS URL is only loadable while the server has a port.
            val port = activePort ?: return null
            val indexPlaylist = File(dir, "index.m3u8")
            if (indexPlaylist.exists()) {
                return "http://127.0.0.1:$port/recording/$recordingId/index.m3u8"
            }
            return null
        }

        @JvmStatic
        internal fun resetForTest() {
            // Same lock as get(), so a reset can't interleave with singleton creation.
            synchronized(this) {
                externalSources.clear()
                externalMedia.clear()
                inProgressResolver = null
                bufferDirResolver = null
                recordingDirResolver = null
                // The running server is stopped before the reference is dropped, so its socket and
                // threads are released.
                instance?.stop()
                instance = null
                activePort = null
            }
        }
    }

    private var serverSocket: ServerSocket? = null
    private var workerPool: ExecutorService? = null
    private var acceptThread: Thread? = null

    private fun start() {
        // Guards against binding a second socket for the same instance.
        if (serverSocket != null) {
            Log.w(TAG, "Server already running on port $activePort; ignoring start.")
            return
        }
        val socket = ServerSocket()
        // SO_REUSEADDR only takes effect when set before bind().
        socket.reuseAddress = true
        socket.bind(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0))
        serverSocket = socket

        // SynchronousQueue + AbortPolicy: either a thread is ready for the
        // connection, or the accept loop answers 503 and closes the socket.
        val pool = ThreadPoolExecutor(
            0,
            MAX_CLIENTS,
            30L,
            TimeUnit.SECONDS,
            SynchronousQueue(),
            ThreadPoolExecutor.AbortPolicy(),
        ).apply {
            // The factory is set before any thread exists, because core size 0 starts none. Daemon
            // threads don't keep the process alive.
            threadFactory = ThreadFactory { r ->
                Thread(r, "TivraStreamWorker").apply { isDaemon = true }
            }
        }
        workerPool = pool

        // Published before the accept thread starts and before get() returns, so callers can build
        // URLs right away.
        activePort = socket.localPort
        Log.i(TAG, "Streaming server bound to 127.0.0.1:${socket.localPort}")

        acceptThread = Thread({ acceptLoop(socket) }, "TivraStreamAccept").apply {
            isDaemon = true
            start()
        }
    }

    internal fun stop() {
        // Returns early when the server is not running, so repeated calls do nothing.
        val socket = serverSocket ?: return
        // Cleared first so URL builders return null while teardown is under way.
        activePort = null
        serverSocket = null
        try { socket.close() } catch (e: IOException) {
            Log.w(TAG, "Error closing server socket", e)
        }
        // shutdownNow interrupts the workers, which ends the tail-follow and copy loops at their
        // interrupt checks.
        workerPool?.shutdownNow()
        workerPool = null
        val thread = acceptThread
        acceptThread = null
        thread?.let {
            // The wait is bounded to 1 s. An interrupt of the caller is re-asserted rather than
            // swallowed.
            try { it.join(1000L) } catch (e: InterruptedException) { Thread.currentThread().interrupt() }
        }
        Log.i(TAG, "Streaming server stopped")
    }

    private fun acceptLoop(socket: ServerSocket) {
        while (!Thread.currentThread().isInterrupted && !socket.isClosed) {
            val client: Socket = try {
                socket.accept()
            } catch (e: SocketException) {
                return // closed during shutdown
            } catch (e: IOException) {
                Log.w(TAG, "accept() failed", e)
                return
            }
            try {
                // execute() returns Unit, so the elvis branch only runs when workerPool is null,
                // meaning stop() has already cleared it. The socket is closed and the accept loop
                // exits.
                workerPool?.execute { handleClient(client) } ?: run {
                    closeQuietly(client)
                    return
                }
            } catch (e: RejectedExecutionException) {
                // Pool saturated — fail the connection fast rather than
                // blocking accept().
                Log.w(TAG, "Pool saturated, sending 503")
                // The 503 is written on the accept thread, since no worker is free.
                try {
                    writeStatusLine(client.getOutputStream(), "HTTP/1.1 503 Service Unavailable")
                    writeHeader(client.getOutputStream(), "Content-Length", "0")
                    writeHeader(client.getOutputStream(), "Connection", "close")
                    client.getOutputStream().write("\r\n".toByteArray()); client.getOutputStream().flush()
                } catch (_: IOException) { /* client gone */ }
                closeQuietly(client)
            }
        }
    }

    internal fun handleClient(client: Socket) {
        try {
            Log.d(TAG, "handleClient: connection from ${client.remoteSocketAddress}")
            // Bounds how long a client may take to send its request line and headers. handleClient
            // sets it to 0 once the headers are read, so long playback isn't cut off.
            client.soTimeout = CLIENT_HEADER_TIMEOUT_MS
            val rawIn = client.getInputStream()
            // ISO-8859-1 maps every byte to one char, so header bytes decode without errors.
            val reader = BufferedReader(InputStreamReader(rawIn, Charsets.ISO_8859_1))
            val request = parseRequest(reader)
            if (request == null) {
                Log.w(TAG, "handleClient: 400 (parseRequest failed)")
                sendError(client.getOutputStream(), 400, "Bad Request"); return
            }
            Log.i(TAG, "handleClient: ${request.method} ${request.path} range=${request.range?.let { "${it.start}-${it.endInclusive ?: ""}" } ?: "(none)"}")

            if (request.method != "GET") {
                Log.w(TAG, "handleClient: 405 (method=${request.method})")
                sendError(client.getOutputStream(), 405, "Method Not Allowed"); return
            }
            // Path traversal guard: reject any path containing `..`.
            if (request.path.contains("..")) {
                Log.w(TAG, "handleClient: 400 (path traversal in ${request.path})")
                sendError(client.getOutputStream(), 400, "Bad Request"); return
            }

            // `/buffer/<bufferId>/<resource>` — resolves bufferId to its
            // bundle directory and sends the resource file verbatim with
            // the matching Content-Type. No Range handling.
            parseBufferRoute(request.path)?.let { parsed ->
                handleBufferRoute(client, parsed)
                return
            }

            // `/recording/<recordingId>/<resource>` — same file semantics
            // as `/buffer/<id>/`, resolved through recordingDirResolver.
            parseRecordingRoute(request.path)?.let { parsed ->
                handleRecordingRoute(client, parsed)
                return
            }

            // `/media/<id>.<ext>` — raw bytes of a registered external
            // source under their real extension. Handled before the `.ts`
            // recording lookup.
            parseMediaRoute(request.path)?.let { parsed ->
                handleMediaRoute(client, parsed, request.range)
                return
            }

            val id = extractRecordingId(request.path)
            if (id == null) {
                Log.w(TAG, "handleClient: 404 (bad path=${request.path})")
                sendError(client.getOutputStream(), 404, "Not Found"); return
            }

            val source = resolveSource(id)
            if (source == null) {
                Log.w(TAG, "handleClient: 404 (no source for id=$id; externals=${externalSources.keys}, inProgressResolver=${inProgressResolver != null})")
                sendError(client.getOutputStream(), 404, "Not Found"); return
            }
            Log.d(TAG, "handleClient: resolved source for $id = ${source::class.simpleName}")

            // At this point we've consumed the header; switch to unbounded
            // reads for the body.
            client.soTimeout = 0
            when (source) {
                is StreamingSource.LocalFile -> {
                    val file = File(source.path)
                    // Checked up front so a missing file gets a 404. Otherwise RandomAccessFile
                    // would throw, and the connection would be closed with no status line.
                    if (!file.exists()) {
                        sendError(client.getOutputStream(), 404, "Not Found"); return
                    }
                    streamLocalFile(client, source, file, request.range)
                }
                is StreamingSource.Remote -> streamRemote(client, source, request.range, "video/mp2t")
            }
        } catch (e: SocketTimeoutException) {
            Log.d(TAG, "Client header timeout")
        } catch (e: SocketException) {
            Log.d(TAG, "Client disconnect: ${e.message}")
        } catch (e: IOException) {
            Log.w(TAG, "I/O error serving client", e)
        } finally {
            closeQuietly(client)
        }
    }

    // region Request parsing

    internal data class ParsedRequest(
        val method: String,
        val path: String,
        val range: ParsedRange?,
    )

    /** [endInclusive] is null for open-ended ranges (e.g. `bytes=500-`). */
    internal data class ParsedRange(val start: Long, val endInclusive: Long?)

    internal fun parseRequest(input: BufferedReader): ParsedRequest? {
        val requestLine = input.readLine() ?: return null
        val parts = requestLine.split(' ')
        if (parts.size < 3) return null
        val method = parts[0]
        val path = parts[1]
        /**
         * Accepts HTTP/1.0 and HTTP/1.1 request lines. Extra space-separated parts are ignored.
         */
        if (!parts[2].startsWith("HTTP/1.")) return null

        var rangeSpec: ParsedRange? = null
        /**
         * Headers are read up to the blank line or EOF. Only Range is kept, and a later Range
         * header replaces an earlier one.
         */
        while (true) {
            val line = input.readLine() ?: break
            if (line.isEmpty()) break
            val colon = line.indexOf(':')
            // Lines without a colon, or that start with one, are skipped.
            if (colon <= 0) continue
            val name = line.substring(0, colon).trim().lowercase()
            val value = line.substring(colon + 1).trim()
            if (name == "range") {
                // An unparseable Range becomes null, which is then served as a request without
                // Range.
                rangeSpec = parseRangeHeader(value)
            }
        }
        return ParsedRequest(method, path, rangeSpec)
    }

    internal fun parseRangeHeader(raw: String): ParsedRange? {
        if (!raw.startsWith("bytes=")) return null
        val spec = raw.substring("bytes=".length)
        val dash = spec.indexOf('-')
        // Requires a start before the dash, so suffix forms like `bytes=-500` and values with no
        // dash yield null.
        if (dash <= 0) return null
        val startStr = spec.substring(0, dash)
        val endStr = spec.substring(dash + 1)
        val start = startStr.toLongOrNull() ?: return null
        if (start < 0) return null
        // An end that isn't a plain number becomes null, so the range is treated as open-ended.
        val end = if (endStr.isEmpty()) null else endStr.toLongOrNull()
        // A reversed range such as 500-100 is dropped, and the request is served as if no Range
        // were sent.
        if (end != null && end < start) return null
        return ParsedRange(start, end)
    }

    internal fun extractRecordingId(path: String): String? {
        if (!path.startsWith("/")) return null
        val trimmed = path.substring(1)
        // "/abc.ts" gives "abc". "/.ts" gives an empty id and is rejected.
        if (!trimmed.endsWith(".ts")) return null
        val id = trimmed.removeSuffix(".ts")
        if (id.isEmpty() || id.contains('/') || id.contains("..")) return null
        return id
    }

    /**
     * Match `/buffer/<bufferId>/<resource>` where `bufferId` matches
     * `[A-Za-z0-9_-]+` and `resource` is one of:
     *  - `index.m3u8`               — playlist
     *  - `init.mp4`                 — fMP4 init segment
     *  - `seg-NNNNNN.{m4s,ts}`      — media segment
     */
    internal data class BufferRoute(val bufferId: String, val resource: String)

    internal fun parseBufferRoute(path: String): BufferRoute? {
        if (!path.startsWith("/buffer/")) return null
        val tail = path.removePrefix("/buffer/")
        val slash = tail.indexOf('/')
        /**
         * Rejects an empty id (`/buffer//x`) and a path with no resource part.
         */
        if (slash <= 0) return null
        val bufferId = tail.substring(0, slash)
        val resource = tail.substring(slash + 1)
        /**
         * matches() tests the whole string, so the id can't contain `/` or `.`.
         */
        if (!BUFFER_ID_RE.matches(bufferId)) return null
        // Resource whitelist keeps the route tight against directory
        // traversal attempts.
        val okResource = resource == "index.m3u8" ||
            INIT_SEGMENT_FILE_RE.matches(resource) ||
            SEGMENT_FILE_RE.matches(resource)
        if (!okResource) return null
        return BufferRoute(bufferId, resource)
    }

    private fun handleBufferRoute(client: Socket, route: BufferRoute) {
        val resolved = bufferDirResolver?.invoke(route.bufferId)?.let { dir ->
            val file = File(dir, route.resource)
            if (!file.exists()) {
                Log.w(TAG, "handleBufferRoute: 404 (missing file ${file.absolutePath})")
                sendError(client.getOutputStream(), 404, "Not Found")
                return
            }
            file
        } ?: run {
            Log.w(TAG, "handleBufferRoute: 404 (no dir for ${route.bufferId})")
            sendError(client.getOutputStream(), 404, "Not Found")
            return
        }

        // index.m3u8 is application/vnd.apple.mpegurl; init.mp4 is
        // video/mp4; .ts segments are video/mp2t; .m4s segments are
        // video/iso.segment.
        val contentType = when {
            route.resource == "index.m3u8" -> "application/vnd.apple.mpegurl"
            route.resource == "init.mp4" -> "video/mp4"
            route.resource.endsWith(".ts") -> "video/mp2t"
            else -> "video/iso.segment"
        }

        // The whole file is read into memory and sent with an exact
        // Content-Length.
        client.soTimeout = 0
        val out = client.getOutputStream()
        // The body is read in full before any header is written, so Content-Length is exact.
        val body = resolved.readBytes()
        writeStatusLine(out, "HTTP/1.1 200 OK")
        writeHeader(out, "Content-Type", contentType)
        writeHeader(out, "Content-Length", body.size.toString())
        // Never cache the playlist; cache segment files for a minute.
        writeHeader(out, "Cache-Control",
            if (route.resource == "index.m3u8") "no-cache, no-store"
            else "private, max-age=60")
        writeHeader(out, "Connection", "close")
        out.write("\r\n".toByteArray())
        out.write(body)
        out.flush()
        Log.d(TAG, "handleBufferRoute: 200 ${route.bufferId}/${route.resource} (${body.size} bytes)")
    }

    /**
     * Recording bundle route. Accepts the same resource whitelist as
     * `/buffer/<id>/...`: `index.m3u8`, `init.mp4`, and
     * `seg-NNNNNN.{m4s,ts}`. Resolves the dir from
     * [recordingDirResolver] then sends the file verbatim.
     */
    internal data class RecordingRoute(val recordingId: String, val resource: String)

    internal fun parseRecordingRoute(path: String): RecordingRoute? {
        if (!path.startsWith("/recording/")) return null
        val tail = path.removePrefix("/recording/")
        val slash = tail.indexOf('/')
        if (slash <= 0) return null
        val recordingId = tail.substring(0, slash)
        val resource = tail.substring(slash + 1)
        if (!BUFFER_ID_RE.matches(recordingId)) return null
        val ok = resource == "index.m3u8" ||
            INIT_SEGMENT_FILE_RE.matches(resource) ||
            SEGMENT_FILE_RE.matches(resource)
        if (!ok) return null
        return RecordingRoute(recordingId, resource)
    }

    private fun handleRecordingRoute(client: Socket, route: RecordingRoute) {
        val resolved = recordingDirResolver?.invoke(route.recordingId)?.let { dir ->
            val file = File(dir, route.resource)
            if (!file.exists()) {
                // The directory resolved but this file isn't on disk (yet).
                Log.w(TAG, "handleRecordingRoute: 404 (missing ${file.absolutePath})")
                sendError(client.getOutputStream(), 404, "Not Found")
                return
            }
            file
        } ?: run {
            Log.w(TAG, "handleRecordingRoute: 404 (no dir for ${route.recordingId})")
            sendError(client.getOutputStream(), 404, "Not Found")
            return
        }
        val contentType = when {
            route.resource == "index.m3u8" -> "application/vnd.apple.mpegurl"
            route.resource == "init.mp4" -> "video/mp4"
            route.resource.endsWith(".ts") -> "video/mp2t"
            else -> "video/iso.segment"
        }
        client.soTimeout = 0
        val out = client.getOutputStream()
        val body = resolved.readBytes()
        writeStatusLine(out, "HTTP/1.1 200 OK")
        writeHeader(out, "Content-Type", contentType)
        writeHeader(out, "Content-Length", body.size.toString())
        writeHeader(out, "Cache-Control",
            if (route.resource == "index.m3u8") "no-cache, no-store"
            else "private, max-age=60")
        writeHeader(out, "Connection", "close")
        out.write("\r\n".toByteArray())
        out.write(body)
        out.flush()
        Log.d(TAG, "handleRecordingRoute: 200 ${route.recordingId}/${route.resource} (${body.size} bytes)")
    }

    internal data class MediaRoute(val id: String, val extension: String)

    /**
     * Match `/media/<id>.<ext>` where `<id>` is the `[A-Za-z0-9_-]+` token
     * the source was registered under and `<ext>` is an alphanumeric
     * container extension. Any alphanumeric extension is accepted; it
     * only selects the `Content-Type`.
     */
    internal fun parseMediaRoute(path: String): MediaRoute? {
        if (!path.startsWith("/media/")) return null
        val tail = path.removePrefix("/media/")
        /**
         * A dot at index 0 means an empty id. No dot means no extension.
         */
        val dot = tail.lastIndexOf('.')
        if (dot <= 0) return null
        val id = tail.substring(0, dot)
        val ext = tail.substring(dot + 1)
        if (!BUFFER_ID_RE.matches(id)) return null
        /**
         * The extension must be non-empty and alphanumeric, so "/media/x." is rejected.
         */
        if (!ext.matches(MEDIA_EXTENSION_RE)) return null
        return MediaRoute(id, ext)
    }

    private fun handleMediaRoute(client: Socket, route: MediaRoute, range: ParsedRange?) {
        // Looked up by id only. The extension in the path isn't checked against the registration
        // and only picks the Content-Type.
        val remote = externalMedia[route.id]
        if (remote == null) {
            Log.w(TAG, "handleMediaRoute: 404 (no source for id=${route.id})")
            sendError(client.getOutputStream(), 404, "Not Found")
            return
        }
        // The header is already consumed, so no read timeout applies while the remote source is
        // copied.
        client.soTimeout = 0
        streamRemote(client, remote, range, mimeTypeFor(route.extension))
    }

    /** IANA media type for the passthrough extensions; octet-stream otherwise. */
    private fun mimeTypeFor(extension: String): String = when (extension.lowercase()) {
        "mkv" -> "video/x-matroska"
        "mp4", "m4v" -> "video/mp4"
        "avi" -> "video/x-msvideo"
        "mov" -> "video/quicktime"
        "ts", "m2ts" -> "video/mp2t"
        "webm" -> "video/webm"
        "mpg", "mpeg" -> "video/mpeg"
        "srt" -> "application/x-subrip"
        "vtt" -> "text/vtt"
        "ass", "ssa" -> "text/x-ssa"
        "mp3" -> "audio/mpeg"
        "aac" -> "audio/aac"
        "flac" -> "audio/flac"
        "wav" -> "audio/wav"
        "ogg" -> "audio/ogg"
        else -> "application/octet-stream"
    }

    // endregion

    // region Response writers

    private fun streamLocalFile(client: Socket, source: StreamingSource.LocalFile, file: File, range: ParsedRange?) {
        val out = client.getOutputStream()
        // Opened before the try. If opening throws, there is nothing to close and the IOException
        // reaches handleClient.
        val raf = RandomAccessFile(file, "r")
        try {
            // Snapshot of the length at request time. The file may keep growing afterwards.
            val size = raf.length()
            val start = range?.start ?: 0L
            if (start > size) {
                writeStatusLine(out, "HTTP/1.1 416 Range Not Satisfiable")
                writeHeader(out, "Content-Range", "bytes */*")
                writeHeader(out, "Content-Length", "0")
                writeHeader(out, "Connection", "close")
                out.write("\r\n".toByteArray())
                out.flush()
                return
            }
            val endRequested = range?.endInclusive
            if (endRequested != null) {
                // Bounded Range: answer 206 with an exact Content-Length for
                // just those bytes. The total is sent as `*` because the
                // file may still be growing.
                val endInclusive = minOf(endRequested, size - 1)
                // With size 1000, 100-199 sends 100 bytes and 100-5000 is clamped to 999, sending
                // 900. The size is the one read at request time.
                val length = endInclusive - start + 1
                writeStatusLine(out, "HTTP/1.1 206 Partial Content")
                writeHeader(out, "Content-Type", "video/mp2t")
                writeHeader(out, "Content-Range", "bytes $start-$endInclusive/*")
                writeHeader(out, "Content-Length", length.toString())
                writeHeader(out, "Accept-Ranges", "bytes")
                writeHeader(out, "Connection", "close")
                out.write("\r\n".toByteArray())
                raf.seek(start)
                val buf = ByteArray(READ_BUFFER_BYTES)
                var remaining = length
                while (remaining > 0) {
                    val toRead = minOf(buf.size.toLong(), remaining).toInt()
                    val read = raf.read(buf, 0, toRead)
                    if (read <= 0) break
                    out.write(buf, 0, read)
                    remaining -= read
                }
                out.flush()
                return
            }
            if (range != null) {
                writeStatusLine(out, "HTTP/1.1 206 Partial Content")
                writeHeader(out, "Content-Range", "bytes $start-/*")
            } else {
                writeStatusLine(out, "HTTP/1.1 200 OK")
            }
            writeHeader(out, "Content-Type", "video/mp2t")
            // Chunked framing lets the body grow while it is sent, which a Content-Length can't.
            writeHeader(out, "Transfer-Encoding", "chunked")
            writeHeader(out, "Accept-Ranges", "bytes")
            writeHeader(out, "Connection", "close")
            out.write("\r\n".toByteArray())
            raf.seek(start)
            val buf = ByteArray(READ_BUFFER_BYTES)
            // Tail-follow loop. When source.isGrowing is false, we send
            // whatever's left in the file and finish the chunked body.
            // While growing, we poll at EOF until the source reports it
            // has stopped growing. Client disconnects propagate as
            // SocketException out of out.write() and unwind the pipeline.
            while (!Thread.currentThread().isInterrupted) {
                val read = raf.read(buf)
                if (read > 0) {
                    // writeChunk flushes every chunk, so the player receives data as soon as it is
                    // read.
                    writeChunk(out, buf, 0, read)
                    continue
                }
                if (!source.isGrowing()) {
                    // Drain any final bytes left before EOF (one last
                    // read in case the writer flushed between our check
                    // and the source flip).
                    val finalRead = raf.read(buf)
                    if (finalRead > 0) writeChunk(out, buf, 0, finalRead)
                    writeFinalChunk(out)
                    break
                }
                try {
                    Thread.sleep(EOF_POLL_MS)
                } catch (e: InterruptedException) {
                    writeFinalChunk(out)
                    // Re-asserts the interrupt flag that the caught exception cleared, so the
                    // worker sees it.
                    Thread.currentThread().interrupt()
                    break
                }
            }
            out.flush()
        } finally {
            try { raf.close() } catch (_: IOException) { /* ignore */ }
        }
    }

    private fun streamRemote(client: Socket, source: StreamingSource.Remote, range: ParsedRange?, contentType: String) {
        val out = client.getOutputStream()
        val sizeBytes = source.sizeBytes
        val start = range?.start ?: 0L
        // A 416 is only possible when the size is known: a negative sizeBytes never falls in
        // 0..start. With size 1000, start 1000 gets a 416 and start 999 is served.
        if (sizeBytes in 0..start) {
            Log.w(TAG, "streamRemote: 416 (start=$start size=$sizeBytes)")
            writeStatusLine(out, "HTTP/1.1 416 Range Not Satisfiable")
            writeHeader(out, "Content-Range", "bytes */${sizeBytes}")
            writeHeader(out, "Content-Length", "0")
            writeHeader(out, "Connection", "close")
            out.write("\r\n".toByteArray())
            out.flush()
            return
        }

        // With size 1000, a Range of 200-299 ends at 299 and one of 200-5000 is clamped to 999. An
        // open-ended 200- also ends at 999. For an unknown size (negative), a bounded Range keeps
        // its end and an open-ended one gets -1.
        val endInclusive = when {
            range?.endInclusive != null -> if (sizeBytes >= 0) minOf(range.endInclusive, sizeBytes - 1) else range.endInclusive
            sizeBytes >= 0 -> sizeBytes - 1
            else -> -1L
        }
        // The length only exists for a known end. With size 1000 and 200- it is 800. -1 means no
        // Content-Length is sent and the copy loop runs until the input ends.
        val contentLength = if (endInclusive >= 0) endInclusive - start + 1 else -1L

        // Open the input stream before writing any headers so a source
        // failure can still be answered with a 502.
        val openedAt = System.currentTimeMillis()
        val input: InputStream = try {
            source.openAt(start)
        } catch (t: Throwable) {
            Log.w(TAG, "streamRemote: openAt($start) failed: ${t.message}", t)
            sendError(out, 502, "Bad Gateway")
            return
        }
        Log.i(TAG, "streamRemote: openAt($start) ok in ${System.currentTimeMillis() - openedAt}ms; serving bytes $start-$endInclusive/$sizeBytes ${if (range != null) "(Range present)" else "(no Range)"}")

        try {
            if (range != null) {
                writeStatusLine(out, "HTTP/1.1 206 Partial Content")
                // An unknown end or size is sent as `200-/*` or `200-299/*`, as for a growing file.
                writeHeader(out, "Content-Range", "bytes $start-${if (endInclusive >= 0) endInclusive else ""}/${if (sizeBytes >= 0) sizeBytes else "*"}")
            } else {
                writeStatusLine(out, "HTTP/1.1 200 OK")
            }
            writeHeader(out, "Content-Type", contentType)
            // Without a Content-Length, the body is ended by closing the connection, which the
            // Connection: close header and the finally in handleClient provide.
            if (contentLength >= 0) {
                writeHeader(out, "Content-Length", contentLength.toString())
            }
            writeHeader(out, "Accept-Ranges", "bytes")
            writeHeader(out, "Connection", "close")
            out.write("\r\n".toByteArray())

            val buf = ByteArray(READ_BUFFER_BYTES)
            var remaining = contentLength
            var totalSent = 0L
            while (!Thread.currentThread().isInterrupted) {
                // A negative remaining means the length is unknown, so a whole buffer is read each
                // time. Otherwise the read is capped so no byte past endInclusive is sent, and the
                // loop stops once remaining reaches 0.
                val toRead = if (remaining < 0) buf.size else minOf(buf.size.toLong(), remaining).toInt()
                if (toRead <= 0) break
                val read = input.read(buf, 0, toRead)
                if (read <= 0) break
                out.write(buf, 0, read)
                totalSent += read
                // This guard keeps -1 as the unknown-length marker instead of counting it further
                // down.
                if (remaining > 0) remaining -= read
            }
            out.flush()
            Log.d(TAG, "streamRemote: wrote ${totalSent} bytes for range $start-$endInclusive/$sizeBytes")
        } finally {
            try { input.close() } catch (_: IOException) { /* ignore */ }
        }
    }

    private fun writeStatusLine(out: OutputStream, line: String) {
        out.write((line + "\r\n").toByteArray(Charsets.ISO_8859_1))
    }

    private fun writeHeader(out: OutputStream, name: String, value: String) {
        out.write("$name: $value\r\n".toByteArray(Charsets.ISO_8859_1))
    }

    private fun writeChunk(out: OutputStream, buf: ByteArray, offset: Int, len: Int) {
        // HTTP/1.1 chunked: <hex-length>\r\n<data>\r\n
        out.write((Integer.toHexString(len) + "\r\n").toByteArray(Charsets.ISO_8859_1))
        out.write(buf, offset, len)
        out.write("\r\n".toByteArray(Charsets.ISO_8859_1))
        out.flush()
    }

    private fun writeFinalChunk(out: OutputStream) {
        // A zero-length chunk followed by an empty trailer ends the chunked body.
        out.write("0\r\n\r\n".toByteArray(Charsets.ISO_8859_1))
        out.flush()
    }

    private fun sendError(out: OutputStream, code: Int, phrase: String) {
        // The client may already be gone, so write failures are ignored.
        try {
            writeStatusLine(out, "HTTP/1.1 $code $phrase")
            writeHeader(out, "Content-Length", "0")
            writeHeader(out, "Connection", "close")
            out.write("\r\n".toByteArray())
            out.flush()
        } catch (_: IOException) { /* ignore */ }
    }

    private fun closeQuietly(s: Socket) {
        try { s.close() } catch (_: IOException) { /* ignore */ }
    }

    // endregion
}
