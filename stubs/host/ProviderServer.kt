/*
 * Stand-in for the IPTV provider (not this product's code): a small HTTP server on a free loopback
 * address 127.0.0.N, picked as the Samba stand-in picks its own (127.0.0.1 is the app's own servers',
 * whose streams its health monitor leaves alone), that the start and the tests run. It serves the
 * routes the app calls:
 *  - Xtream live: /live/{user}/{pass}/{id}.m3u8 (live HLS) and /live/{user}/{pass}/{id}.ts (live
 *    MPEG-TS), VOD: /movie/{user}/{pass}/{id}.mp4 (with Range);
 *  - the Stalker portal's load.php (any of its base paths): stb handshake issuing a token,
 *    stb get_profile and itv create_link, each later call carrying the token as a Bearer header;
 *    create_link answers with a link to the live stream above.
 * Live streams can be stalled (nothing more is sent until they resume), as a provider freezes.
 * Every stream is made by the machine's ffmpeg from one short clip it generates at first use. The
 * settings (flutter.active_provider_*) or the URL a caller passes point the app here.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.io.File
import java.io.RandomAccessFile
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.file.Files
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import kotlin.random.Random

class ProviderServer(
    val user: String = "tivra",
    val pass: String = "secret",
) : Closeable {
    // Any port is free on a loopback address of its own, so the first address drawn serves.
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.${2 + Random.nextInt(250)}"), 0), 0)
    private val liveDir = Files.createTempDirectory("provider-live").toFile()
    private val hlsChannels = ConcurrentHashMap<String, Process>()
    private val processes = ConcurrentHashMap.newKeySet<Process>()
    private val tokens = ConcurrentHashMap.newKeySet<String>()

    /** When set, every live, VOD and create_link answer is this HTTP status (a refusing provider). */
    @Volatile var refuseStatus: Int? = null

    /** When true, create_link answers "Authorization failed." for any token (a portal refusing it). */
    @Volatile var refuseTokens = false

    /** When true, live routes send nothing more (a request waits, a stream stops) until it is false. */
    @Volatile var stalled = false

    /** Requests served, as "METHOD path?query", for a test to read. */
    val requests: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    val port: Int get() = server.address.port
    val baseUrl: String get() = "http://${server.address.address.hostAddress}:$port"
    val stalkerPortal: String get() = "$baseUrl/stalker_portal/c/"

    fun liveHlsUrl(channelId: String) = "$baseUrl/live/$user/$pass/$channelId.m3u8"
    fun liveTsUrl(channelId: String) = "$baseUrl/live/$user/$pass/$channelId.ts"
    fun movieUrl(id: String) = "$baseUrl/movie/$user/$pass/$id.mp4"

    init {
        server.executor = Executors.newCachedThreadPool { r -> Thread(r, "provider-http").apply { isDaemon = true } }
        server.createContext("/") { ex ->
            try {
                requests.add("${ex.requestMethod} ${ex.requestURI}")
                route(ex)
            } catch (_: java.io.IOException) {
                // the client went away mid-stream
            } finally {
                ex.close()
            }
        }
    }

    fun start(): ProviderServer = apply { server.start() }

    override fun close() {
        server.stop(0)
        (hlsChannels.values + processes).forEach { it.destroyForcibly() }
        liveDir.deleteRecursively()
    }

    private fun route(ex: HttpExchange) {
        val path = ex.requestURI.path
        if (path.endsWith("/load.php") || path.endsWith("/portal.php")) return portal(ex)
        val parts = path.trim('/').split('/')
        if (parts.size != 4 || parts[0] !in setOf("live", "movie")) return status(ex, 404)
        if (parts[1] != user || parts[2] != pass) return status(ex, 403)
        refuseStatus?.let { return status(ex, it) }
        if (parts[0] == "live") holdWhileStalled()
        val id = parts[3].substringBeforeLast('.')
        val ext = parts[3].substringAfterLast('.', "")
        if (id.isEmpty() || !id.all { it.isDigit() }) {
            // An HLS segment of a live channel: /live/{user}/{pass}/{id}-{n}.ts
            val seg = Regex("(\\d+)-(\\d+)\\.ts").matchEntire(parts[3]) ?: return status(ex, 404)
            return file(ex, File(liveDir, "${seg.groupValues[1]}/${parts[3]}"), "video/mp2t")
        }
        when {
            parts[0] == "movie" && ext == "mp4" -> file(ex, Clip.mp4, "video/mp4")
            parts[0] == "live" && ext == "ts" -> liveTs(ex)
            parts[0] == "live" && ext == "m3u8" -> liveHls(ex, id)
            else -> status(ex, 404)
        }
    }

    /** A live MPEG-TS stream: the clip looped in real time for as long as the client reads. */
    private fun liveTs(ex: HttpExchange) {
        val p = ffmpeg("-re", "-stream_loop", "-1", "-i", Clip.ts.path, "-c", "copy", "-f", "mpegts", "pipe:1")
        processes.add(p)
        try {
            ex.responseHeaders.add("Content-Type", "video/mp2t")
            ex.sendResponseHeaders(200, 0)
            p.inputStream.use { input ->
                val buf = ByteArray(8 * 1024)
                while (true) {
                    holdWhileStalled()
                    val n = input.read(buf)
                    if (n < 0) break
                    ex.responseBody.write(buf, 0, n)
                }
            }
        } finally {
            p.destroyForcibly()
            processes.remove(p)
        }
    }

    private fun holdWhileStalled() {
        while (stalled) Thread.sleep(50)
    }

    /** A live HLS channel: one ffmpeg per channel writes a sliding playlist that this route serves. */
    private fun liveHls(ex: HttpExchange, id: String) {
        val dir = File(liveDir, id)
        hlsChannels.computeIfAbsent(id) {
            dir.mkdirs()
            ffmpeg(
                "-re", "-stream_loop", "-1", "-i", Clip.ts.path, "-c", "copy", "-f", "hls",
                "-hls_time", "2", "-hls_list_size", "5", "-hls_flags", "delete_segments",
                "-hls_segment_filename", File(dir, "$id-%d.ts").path, File(dir, "index.m3u8").path,
            )
        }
        val playlist = File(dir, "index.m3u8")
        val deadline = System.currentTimeMillis() + 15_000
        while (!playlist.exists() && System.currentTimeMillis() < deadline) Thread.sleep(100)
        if (!playlist.exists()) return status(ex, 503)
        ex.responseHeaders.add("Content-Type", "application/vnd.apple.mpegurl")
        body(ex, 200, playlist.readBytes())
    }

    /** The Stalker portal: stb handshake/get_profile and itv create_link, JSON under `js`. */
    private fun portal(ex: HttpExchange) {
        val q = query(ex)
        val bearer = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val authorized = bearer != null && bearer in tokens
        val cookie = ex.requestHeaders.getFirst("Cookie").orEmpty()
        if (!cookie.contains("mac=")) return status(ex, 403)
        val reply = when (q["type"] to q["action"]) {
            "stb" to "handshake" -> {
                val token = UUID.randomUUID().toString().replace("-", "").uppercase()
                tokens.add(token)
                """{"js":{"token":"$token","random":"${UUID.randomUUID().toString().replace("-", "")}"}}"""
            }
            "stb" to "get_profile" ->
                if (authorized) """{"js":{"id":1,"status":0}}""" else "Authorization failed."
            "itv" to "create_link" -> {
                refuseStatus?.let { return status(ex, it) }
                val cmd = q["cmd"].orEmpty()
                val channel = Regex("(\\d+)").findAll(cmd).lastOrNull()?.value
                when {
                    refuseTokens || !authorized -> """{"js":"Authorization failed."}"""
                    channel == null -> """{"js":{"error":"nothing_to_play"}}"""
                    else -> """{"js":{"id":"$channel","cmd":"ffmpeg ${liveTsUrl(channel)}"}}"""
                }
            }
            else -> return status(ex, 404)
        }
        ex.responseHeaders.add("Content-Type", "application/json")
        body(ex, 200, reply.toByteArray())
    }

    private fun query(ex: HttpExchange): Map<String, String> =
        ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }

    /** A whole file, or the byte range a Range header asks for. */
    private fun file(ex: HttpExchange, f: File, type: String) {
        if (!f.isFile) return status(ex, 404)
        val len = f.length()
        val range = Regex("bytes=(\\d*)-(\\d*)").matchEntire(ex.requestHeaders.getFirst("Range").orEmpty())
        var start = 0L
        var end = len - 1
        if (range != null) {
            val (a, b) = range.destructured
            if (a.isEmpty()) start = maxOf(0, len - b.toLong()) else start = a.toLong()
            if (a.isNotEmpty() && b.isNotEmpty()) end = minOf(b.toLong(), len - 1)
            if (start >= len) return status(ex, 416)
            ex.responseHeaders.add("Content-Range", "bytes $start-$end/$len")
        }
        ex.responseHeaders.add("Content-Type", type)
        ex.responseHeaders.add("Accept-Ranges", "bytes")
        val count = end - start + 1
        ex.sendResponseHeaders(if (range != null) 206 else 200, if (ex.requestMethod == "HEAD") -1 else count)
        if (ex.requestMethod == "HEAD") return
        RandomAccessFile(f, "r").use { raf ->
            raf.seek(start)
            val buf = ByteArray(64 * 1024)
            var left = count
            while (left > 0) {
                val n = raf.read(buf, 0, minOf(buf.size.toLong(), left).toInt())
                if (n < 0) break
                ex.responseBody.write(buf, 0, n)
                left -= n
            }
        }
    }

    private fun status(ex: HttpExchange, code: Int) = body(ex, code, "HTTP $code".toByteArray())

    private fun body(ex: HttpExchange, code: Int, bytes: ByteArray) {
        ex.sendResponseHeaders(code, if (ex.requestMethod == "HEAD") -1 else bytes.size.toLong())
        if (ex.requestMethod != "HEAD") ex.responseBody.write(bytes)
    }

    private fun ffmpeg(vararg args: String): Process =
        ProcessBuilder(listOf("ffmpeg", "-nostdin", "-loglevel", "error") + args)
            .redirectInput(ProcessBuilder.Redirect.from(File("/dev/null")))
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .start()

    /** The short clip every stream is cut from: 6 s of test pattern and tone, made once per process. */
    object Clip {
        private val dir: File by lazy { Files.createTempDirectory("provider-clip").toFile().also { it.deleteOnExit() } }

        val ts: File by lazy { make("clip.ts", "mpegts") }
        val mp4: File by lazy { make("clip.mp4", "mp4") }

        /** No B-frames: the decoder stand-in (ShadowCodecs) hands frames out in decode order. */
        private fun make(name: String, format: String): File {
            val out = File(dir, name)
            val p = ProcessBuilder(
                "ffmpeg", "-nostdin", "-loglevel", "error", "-y",
                "-f", "lavfi", "-i", "testsrc=size=320x240:rate=25",
                "-f", "lavfi", "-i", "sine=frequency=440:sample_rate=48000",
                "-t", "6", "-c:v", "libx264", "-pix_fmt", "yuv420p", "-g", "25", "-bf", "0", "-c:a", "aac", "-movflags", "+faststart",
                "-f", format, out.path,
            ).redirectInput(ProcessBuilder.Redirect.from(File("/dev/null"))).redirectErrorStream(true).start()
            val log = p.inputStream.bufferedReader().readText()
            check(p.waitFor() == 0 && out.length() > 0) { "ffmpeg could not make $name: $log" }
            return out
        }
    }
}
