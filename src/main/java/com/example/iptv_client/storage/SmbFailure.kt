package com.example.iptv_client.storage

/**
 * Classifica uma mensagem de erro SMB em uma categoria estável
 * ([AUTH], [ACCESS_DENIED], [SHARE_NOT_FOUND], [FOLDER_NOT_FOUND],
 * [UNREACHABLE] ou [UNKNOWN]).
 *
 * Heurística por substring (sem diferenciar maiúsculas/minúsculas), na ordem:
 * falha de logon, acesso negado, arquivo/caminho/share não encontrado e
 * falha de conexão. "Não encontrado" vira [SHARE_NOT_FOUND] quando
 * [subPath] está em branco e [FOLDER_NOT_FOUND] caso contrário.
 */
object SmbFailure {
    const val AUTH = "auth"
    const val UNREACHABLE = "unreachable"
    const val SHARE_NOT_FOUND = "share_not_found"
    const val FOLDER_NOT_FOUND = "folder_not_found"
    const val ACCESS_DENIED = "access_denied"
    const val UNKNOWN = "unknown"

    /**
     * A null message gives UNKNOWN. Matching ignores case, so "logon FAILURE" still gives AUTH.
     */
    fun classify(message: String?, subPath: String): String {
        if (message == null) return UNKNOWN
        // The first matching branch wins. A message holding both "Access is denied" and "timed
        // out" gives ACCESS_DENIED, not UNREACHABLE.
        return when {
            message.contains("Logon failure", ignoreCase = true) ||
                message.contains("bad password", ignoreCase = true) ||
                message.contains("STATUS_LOGON_FAILURE", ignoreCase = true) -> AUTH

            message.contains("Access is denied", ignoreCase = true) ||
                message.contains("STATUS_ACCESS_DENIED", ignoreCase = true) -> ACCESS_DENIED

            message.contains("cannot find the file", ignoreCase = true) ||
                message.contains("cannot find the path", ignoreCase = true) ||
                message.contains("STATUS_OBJECT_NAME_NOT_FOUND", ignoreCase = true) ||
                message.contains("STATUS_OBJECT_PATH_NOT_FOUND", ignoreCase = true) ||
                message.contains("STATUS_BAD_NETWORK_NAME", true) ||
                message.contains("network name cannot be found", ignoreCase = true) -> {
                // A blank subPath means the share root was requested, so a missing name points at
                // the share itself.
                if (subPath.isBlank()) SHARE_NOT_FOUND else FOLDER_NOT_FOUND
            }

            message.contains("Failed to connect", ignoreCase = true) ||
                message.contains("timed out", ignoreCase = true) ||
                message.contains("Connection refused", ignoreCase = true) ||
                message.contains("No route to host", ignoreCase = true) ||
                message.contains("UnknownHostException", ignoreCase = true) ||
                message.contains("Unable to resolve host", ignoreCase = true) -> UNREACHABLE

            else -> UNKNOWN
        }
    }
}
