package com.example.iptv_client.storage

/**
 * Campos de SMB extraídos dos argumentos do canal Flutter para uma restauração.
 *
 * Convenção de parsing:
 *  - args["server"], args["share"], args["subPath"], args["username"] são
 *    lidos quando `String` (com trim); outros tipos viram vazio.
 *  - args["password"] igual a "__TIVRA_KEEP_EXISTING_PW__" indica
 *    "não sobrescreva a senha armazenada"; nesse caso não há argumentos.
 *
 * @property server host/IP do servidor SMB (ex.: "nas.example").
 * @property share nome do share (ex.: "Backups").
 * @property subPath subpasta dentro do share. Vazio = raiz.
 * @property username usuário SMB; pode estar vazio.
 * @property password senha SMB; pode estar vazia.
 */
class SmbRestoreArgs private constructor(
    val server: String,
    val share: String,
    val subPath: String,
    val username: String,
    val password: String,
) {
    companion object {
        /**
         * Faz o parse do mapa de argumentos e retorna SmbRestoreArgs quando há
         * dados suficientes para uma restauração SMB. Retorna null caso
         * contrário (server/share vazios, senha preservada ou args nulo).
         */
        fun parse(args: Map<*, *>?): SmbRestoreArgs? {
            if (args == null) return null
            val server = (args["server"] as? String)?.trim().orEmpty()
            val share = (args["share"] as? String)?.trim().orEmpty()
            // Server and share are required. Missing or non-String values have already become
            // empty strings and are rejected here.
            if (server.isEmpty() || share.isEmpty()) {
                return null
            }
            // Unlike the other fields, the password is not trimmed, so leading or trailing spaces
            // stay part of it.
            val password = (args["password"] as? String).orEmpty()
            // Sentinela de "manter senha existente": sem senha utilizável,
            // não há argumentos de restauração.
            if (password == "__TIVRA_KEEP_EXISTING_PW__") {
                return null
            }
            // A blank subPath targets the share root, and an empty username is passed through
            // unchanged.
            val subPath = (args["subPath"] as? String)?.trim().orEmpty()
            val username = (args["username"] as? String)?.trim().orEmpty()
            return SmbRestoreArgs(
                server = server,
                share = share,
                subPath = subPath,
                username = username,
                password = password,
            )
        }
    }

    /**
     * The password text never appears; the output only shows whether it was empty.
     */
    override fun toString(): String =
        "SmbRestoreArgs(server=$server, share=$share, subPath=$subPath, username=$username, password=${if (password.isEmpty()) "<none>" else "<redacted>"})"
}
