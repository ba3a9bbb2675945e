/*
 * Part of the start and the tests (see Start.kt): the device parts Robolectric lacks, registered
 * before the app runs.
 */
package stubs

object Host {
    fun install() {
        if (java.security.Security.getProvider("AndroidKeyStore") == null) {
            java.security.Security.addProvider(AndroidKeyStoreProvider())
        }
        ShadowCodecs.register()
    }
}
