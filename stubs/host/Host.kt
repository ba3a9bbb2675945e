/*
 * Part of the start and the tests (see Start.kt): the device parts Robolectric lacks, registered
 * before the app runs, and Android's own default handler for uncaught exceptions.
 */
package stubs

import org.junit.runner.Description
import org.junit.runner.notification.RunListener

object Host {
    fun install() {
        if (java.security.Security.getProvider("AndroidKeyStore") == null) {
            java.security.Security.addProvider(AndroidKeyStoreProvider())
        }
        ShadowCodecs.register()
    }
}

/**
 * Android's default handler for uncaught exceptions, which an app's own handler hands on to: it
 * reports the fatal exception (also as the system property `android.fatal`, for a reader outside
 * the sandbox). Set before any app starts, by [HostListener] for the tests and by the start.
 */
object AndroidRuntime : Thread.UncaughtExceptionHandler {
    override fun uncaughtException(thread: Thread, error: Throwable) {
        System.err.println("Android: FATAL EXCEPTION in ${thread.name}: $error")
        System.setProperty("android.fatal", "${thread.name}: $error")
    }

    fun install() = Thread.setDefaultUncaughtExceptionHandler(this)
}

/** Surefire's run listener: Android's default handler is in place before the first test. */
class HostListener : RunListener() {
    override fun testRunStarted(description: Description?) = AndroidRuntime.install()
}
