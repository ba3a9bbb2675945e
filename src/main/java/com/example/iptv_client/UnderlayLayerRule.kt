package com.example.iptv_client

/**
 * Whether the underlay root is shown: never while the tiles own the
 * screen, otherwise when parked or when it is wanted visible.
 */
internal object UnderlayLayerRule {
    /**
     * Example: parked while the tiles own the screen stays hidden.
     */
    fun rootShown(
        wantVisible: Boolean,
        parked: Boolean,
        tilesOwnScreen: Boolean,
    ): Boolean = !tilesOwnScreen && (parked || wantVisible)
}
