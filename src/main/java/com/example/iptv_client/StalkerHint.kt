package com.example.iptv_client

import java.net.URLDecoder
import java.net.URLEncoder

/**
 * A deep-link carrying Stalker portal login fields under the
 * `tivra-stalker:` scheme, with URL-encoded values in the query string.
 */
data class StalkerHint(
    val portal: String,
    val mac: String,
    val serial: String,
    val cmd: String,
    val timezone: String,
) {
    /** Build the hint URL from the fields. */
    fun encode(): String {
        return PREFIX +
            "?portal=${enc(portal)}" +
            "&mac=${enc(mac)}" +
            "&serial=${enc(serial)}" +
            "&cmd=${enc(cmd)}" +
            "&timezone=${enc(timezone)}"
    }

    companion object {
        const val PREFIX = "tivra-stalker://link"

        /** Whether a string looks like one of our hints. Cheap pre-check. */
        fun isHint(url: String?): Boolean =
            url != null && url.startsWith("tivra-stalker:")

        /**
         * Parse a `tivra-stalker://link?...` URL. Returns null when
         * required fields (portal + mac + cmd) are missing. `serial`
         * and `timezone` default to "" / "UTC" respectively.
         */
        fun parse(url: String): StalkerHint? {
            if (!isHint(url)) return null
            val query = url.substringAfter('?', missingDelimiterValue = "")
            val params = query
                .split('&')
                .filter { it.contains('=') }
                .associate { kv ->
                    val k = kv.substringBefore('=')
                    val v = kv.substringAfter('=')
                    dec(k) to dec(v)
                }
            val portal = params["portal"] ?: return null
            val mac = params["mac"] ?: return null
            val cmd = params["cmd"] ?: return null
            return StalkerHint(
                portal = portal,
                mac = mac,
                serial = params["serial"].orEmpty(),
                cmd = cmd,
                timezone = params["timezone"] ?: "UTC",
            )
        }

        private fun enc(s: String): String =
            URLEncoder.encode(s, "UTF-8").replace("+", "%20")

        private fun dec(s: String): String =
            URLDecoder.decode(s, "UTF-8")
    }
}
