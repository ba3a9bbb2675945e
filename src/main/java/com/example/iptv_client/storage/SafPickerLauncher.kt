package com.example.iptv_client.storage

/**
 * Abre o seletor nativo de pasta do Android.
 */
interface SafPickerLauncher {
    /**
     * Abre o seletor, opcionalmente a partir de [initialUri]. Retorna `true`
     * se a UI foi disparada com sucesso.
     */
    fun launch(initialUri: String?): Boolean
}
