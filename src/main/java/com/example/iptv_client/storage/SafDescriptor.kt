package com.example.iptv_client.storage

/**
 * Descritor para um alvo SAF (Storage Access Framework) — pasta escolhida
 * pelo seletor de pastas do Android. Aqui apenas carregamos a URI como
 * identificador.
 *
 * [treeUriString] é a forma serializável (string) da URI da árvore de documentos.
 * [displayName] é o rótulo legível exibido na UI.
 */
data class SafDescriptor(
    val treeUriString: String,
    override val displayName: String,
) : TargetDescriptor() {
    /**
     * The "saf" tag separates this descriptor from other TargetDescriptor subclasses such as
     * SmbDescriptor ("smb").
     */
    override val type: String = "saf"
}
