package com.example.iptv_client.storage

/**
 * USB-том, адресуемый по UUID.
 *
 * rootRel — относительный путь от storage volume root'а.
 */
data class UsbDirectDescriptor(
    val volumeUuid: String,
    val rootRel: String,
    override val displayName: String,
) : TargetDescriptor() {
    /**
     * A constant tag, so every USB descriptor reports "usb".
     */
    override val type: String = "usb"
}
