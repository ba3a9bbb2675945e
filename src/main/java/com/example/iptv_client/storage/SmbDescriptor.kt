package com.example.iptv_client.storage

/**
 * Descritor para um alvo SMB. A senha não faz parte do descritor.
 *
 * Campos:
 *  - [server]: host/IP do servidor SMB (ex.: "nas.example").
 *  - [share]: nome do share (ex.: "Backups").
 *  - [subPath]: subpasta dentro do share, separada por `/`. Pode estar
 *    vazio para a raiz do share.
 *  - [username]: usuário SMB; pode estar vazio.
 *  - [displayName]: rótulo exibido na UI.
 */
data class SmbDescriptor(
    val server: String,
    val share: String,
    val subPath: String,
    val username: String,
    override val displayName: String,
) : TargetDescriptor() {
    /**
     * The "smb" tag identifies this descriptor type, like "saf" in SafDescriptor.
     */
    override val type: String = "smb"

    /**
     * An empty companion allows extension functions declared on SmbDescriptor.Companion.
     */
    companion object
}
