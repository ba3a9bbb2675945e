package com.example.iptv_client

/**
 * Recognizes a provider refusal in log lines by pulling an HTTP status code out of
 * known message shapes and matching it against the refusal codes.
 */
object ProviderRefusal {
    private val codes = setOf(401, 403, 429, 458, 509)

    // The trailing `\b` keeps a longer number such as `5091` or `4031` from
    // matching a listed code.
    private val patterns = listOf(
        Regex("""Server returned (\d{3})\b"""),
        Regex("""HTTP error (\d{3})\b"""),
        Regex("""\breturned (\d{3})\b"""),
    )

    /**
     * Returns the first listed code found, checking lines in order and each line's patterns in
     * order; null for an empty list or when nothing matches.
     */
    fun codeIn(lines: List<String>): Int? {
        for (line in lines) {
            for (re in patterns) {
                for (m in re.findAll(line)) {
                    val code = m.groupValues[1].toIntOrNull() ?: continue
                    if (code in codes) return code
                }
            }
        }
        return null
    }
}
