package com.example.iptv_client

import android.util.Log
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Resolve un lien Stalker en URL de flux direct.
 *
 * Signes :
 *  - les réponses contiennent du JSON dans `js`.
 *  - `Authorization: Bearer <token>` après le handshake.
 *  - réponse `"Authorization failed."` => nouvelles tentatives, puis handshake+profil refait une fois.
 */
class StalkerLinkResolver(
    private val retryDelaysMs: List<Long> = listOf(1_500, 3_000, 5_000),
    private val timeoutMs: Int = 15_000,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    private data class Session(val base: String, val token: String, val random: String)

    /** Retourne l'URL de flux directe, ou null si le portail n'a pas répondu / a rejeté. */
    fun resolve(hintUrl: String): String? {
        val hint = StalkerHint.parse(hintUrl) ?: return null
        try {
            var session = connect(hint) ?: return null

            // Counts the sleeps used in the current round. refreshed allows only one new
            // handshake. With the three default delays, at most 8 create_link calls and 19 s of
            // sleep happen before giving up.
            var attempt = 0
            var refreshed = false
            while (true) {
                val body = get(session.base, "itv", "create_link", hint, session.token, mapOf(
                    "cmd" to hint.cmd,
                    "series" to "",
                    "forced_storage" to "",
                    "disable_ad" to "0",
                    "download" to "0",
                    "force_ch_link_check" to "0",
                ))

                // The same token is retried first. A new handshake happens only after every delay
                // in retryDelaysMs has been used.
                if (isAuthFailed(body)) {
                    if (attempt < retryDelaysMs.size) {
                        Thread.sleep(retryDelaysMs[attempt])
                        attempt++
                        continue
                    }
                    // A second round that is rejected ends the loop, so resolve never loops
                    // forever.
                    if (refreshed) return null
                    // The handshake is redone on the base that worked before, not across every
                    // candidate.
                    session = handshakeAndProfile(session.base, hint) ?: return null
                    refreshed = true
                    // The refreshed session gets the full list of delays again.
                    attempt = 0
                    continue
                }
                return linkIn(body)
            }
        } catch (t: Throwable) {
            Log.w(TAG, "stalker link failed: ${t.javaClass.simpleName}: ${t.message}")
            return null
        }
    }

    private fun connect(hint: StalkerHint): Session? {
        // Candidates are tried in order. Non-200 replies, timeouts and parse errors are caught
        // here and move on to the next base.
        for (base in candidates(hint.portal)) {
            try {
                val session = handshakeAndProfile(base, hint)
                if (session != null) return session
            } catch (_: Throwable) {
                // base suivante
            }
        }
        return null
    }

    private fun handshakeAndProfile(base: String, hint: StalkerHint): Session? {
        // No Authorization header is sent yet. The token comes back in this response.
        val handshake = jsObject(get(base, "stb", "handshake", hint, null, mapOf("token" to "")))
            ?: return null
        val token = handshake.optString("token", "")
        // An empty token makes this base unusable. Returning null lets connect try the next base.
        if (token.isEmpty()) return null
        val random = handshake.optString("random", "")

        val metrics = JSONObject().apply {
            put("mac", hint.mac); put("sn", hint.serial); put("model", STB_MODEL)
            put("type", "STB"); put("uid", ""); put("random", random)
        }.toString()

        val profile = jsObject(get(base, "stb", "get_profile", hint, token, mapOf(
            "hd" to "1",
            "ver" to VER,
            "num_banks" to "2",
            "sn" to hint.serial,
            "stb_type" to STB_MODEL,
            "client_type" to "STB",
            "image_version" to "218",
            "video_out" to "hdmi",
            "device_id" to "",
            "device_id2" to "",
            "signature" to "",
            "auth_second_step" to "1",
            "hw_version" to "1.7-BD-00",
            "not_valid_token" to "0",
            "metrics" to metrics,
            "hw_version_2" to "",
            "timestamp" to (clock() / 1000).toString(),
            "api_signature" to "263",
            "prehash" to "",
        ))) ?: return null

        // A missing status counts as 0 and is accepted.
        val status = profile.optInt("status", 0)
        if (status != 0) {
            Log.w(TAG, "stalker profile refused status=$status")
            return null
        }
        return Session(base, token, random)
    }

    private fun get(
        base: String,
        type: String,
        action: String,
        hint: StalkerHint,
        token: String?,
        params: Map<String, String>,
    ): String {
        // Map + keeps insertion order: type and action come first, JsHttpRequest comes last. A
        // "type" or "action" key in params would replace those values.
        val query = (mapOf("type" to type, "action" to action) + params + mapOf("JsHttpRequest" to "1-xml"))
            .entries.joinToString("&") { "${enc(it.key)}=${enc(it.value)}" }
        val conn = URL("$base?$query").openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = timeoutMs
            conn.readTimeout = timeoutMs
            conn.setRequestProperty("User-Agent", USER_AGENT)
            conn.setRequestProperty("X-User-Agent", "Model: $STB_MODEL; Link: WiFi")
            conn.setRequestProperty(
                "Cookie",
                "mac=${enc(normalizeMac(hint.mac))}; stb_lang=en; timezone=${enc(hint.timezone)}",
            )
            conn.setRequestProperty("Referer", "${root(hint.portal)}/c/")
            conn.setRequestProperty("Accept", "*/*")
            if (token != null) conn.setRequestProperty("Authorization", "Bearer $token")
            // Throws on any status other than 200. Callers catch it.
            if (conn.responseCode != 200) error("HTTP ${conn.responseCode} for $action")
            return conn.inputStream.bufferedReader().use { it.readText() }
        } finally {
            conn.disconnect()
        }
    }

    companion object {
        private const val TAG = "TivraScheduler"
        private const val AUTH_FAILED = "Authorization failed."
        private const val STB_MODEL = "MAG250"
        private const val USER_AGENT = "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 " +
            "(KHTML, like Gecko) MAG200 stbapp ver: 2 rev: 250 Safari/533.3"
        private const val VER = "ImageDescription: 0.2.18-r14-pub-250; ImageDate: Fri Jan 15 15:20:44 EET 2016; " +
            "PORTAL version: 5.6.1; API Version: JS API version: 328; STB API version: 134; Player Engine version: 0x566"

        /**
         * URLEncoder turns spaces into '+'. A literal '+' is already %2B, so "a b+c" becomes
         * "a%20b%2Bc".
         */
        private fun enc(s: String) = URLEncoder.encode(s, "UTF-8").replace("+", "%20")

        /** 12 hex => `XX:XX:XX:XX:XX:XX` ; sinon nettoyé et en majuscules. */
        fun normalizeMac(raw: String): String {
            val hex = raw.filter { it.isLetterOrDigit() }.uppercase()
            // "00-1a-79-ab-cd-ef" becomes "00:1A:79:AB:CD:EF". Other input keeps its own
            // separators and is only trimmed and uppercased.
            return if (hex.length == 12 && hex.all { it in '0'..'9' || it in 'A'..'F' })
                hex.chunked(2).joinToString(":") else raw.trim().uppercase()
        }

        /** `scheme://host[:port]` depuis un lien portail (`http://` par défaut). */
        fun root(input: String): String {
            val t = input.trim()
            val probe = if (t.contains("://")) t else "http://$t"
            val u = URI(probe)
            // URI.port is -1 when absent, so no ":" is added.
            val port = if (u.port > 0) ":${u.port}" else ""
            return "${u.scheme}://${u.host}$port"
        }

        /** Bases JsHttpRequest : la préférée selon le chemin d'abord, puis les variantes. */
        fun candidates(input: String): List<String> {
            val root = root(input)
            // The path is only read when a scheme is present. "h.tv/c/" gets no preferred base and
            // keeps the default order.
            val pathLower = (if (input.contains("://")) URI(input.trim()).path ?: "" else "").lowercase()
            val derived = listOf(
                "$root/stalker_portal/server/load.php",
                "$root/server/load.php",
                "$root/portal.php",
                "$root/c/server/load.php",
            )
            val preferred = when {
                "stalker_portal" in pathLower -> derived[0]
                "portal.php" in pathLower -> derived[2]
                pathLower.startsWith("/c") -> derived[1]
                else -> null
            }
            // The preferred base moves to the front and the rest keep their order, with no
            // duplicates.
            return if (preferred == null) derived
            else listOf(preferred) + derived.filter { it != preferred }
        }

        /** "Authorization failed." brut, ou `{"js":"Authorization failed."}`. */
        private fun isAuthFailed(body: String): Boolean {
            val t = body.trim()
            if (t == AUTH_FAILED) return true
            return try {
                val v = JSONTokener(t).nextValue()
                // Only a string js counts. An object js is handled by linkIn.
                v is JSONObject && (v.opt("js") as? String)?.trim() == AUTH_FAILED
            } catch (_: Throwable) {
                false
            }
        }

        /**
         * Null for non-JSON, non-object or missing js. Both handshake and profile need js to be an
         * object.
         */
        private fun jsObject(body: String): JSONObject? = try {
            (JSONTokener(body.trim()).nextValue() as? JSONObject)?.optJSONObject("js")
        } catch (_: Throwable) {
            null
        }

        /** Lien depuis `create_link` (`js.cmd`/`js.data.cmd`, ou `js` chaîne). */
        fun linkIn(body: String): String? {
            val v = try {
                JSONTokener(body.trim()).nextValue()
            } catch (_: Throwable) {
                return null
            }
            val root = v as? JSONObject ?: return null
            val js = root.opt("js") ?: return null

            if (js is String) return firstLink(js)
            if (js !is JSONObject) return null

            val error = js.optString("error", "")
            if (error.isNotBlank()) {
                Log.w(TAG, "stalker create_link error=${js.optString("error")}")
                return null
            }
            val data = js.optJSONObject("data")
            // The first string holding a scheme wins. Non-string values are skipped.
            for (candidate in listOf(js.opt("cmd"), data?.opt("cmd"), js.opt("url"), js.opt("link"), data?.opt("url"))) {
                val s = candidate as? String ?: continue
                val link = firstLink(s)
                if (link != null) return link
            }
            return null
        }

        private val linkRe = Regex("(?i)(?:https?|rtmps?)://")

        /** Extrait une URL depuis un cmd d'item (`ffmpeg http://...` ou URL nue). */
        private fun firstLink(s: String): String? =
            linkRe.find(s)?.let {
                s.substring(it.range.first).trim().takeIf { v -> v.isNotEmpty() }
            }
    }
}
