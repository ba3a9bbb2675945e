/*
 * Part of the start (see Start.kt): plays Android's part for what Robolectric only records. An
 * activity of this app started (for a result) is launched and, when it finishes, its result is
 * handed back to the caller; another app's activity is only reported (a result it owes comes back
 * cancelled), except the system's folder picker, which picks the folder it opened at when the
 * documents provider serves that volume (else it comes back cancelled); services started are created and given their start command, and destroyed when they
 * stop; alarms that fall due are delivered; SurfaceViews on screen get their surface; each
 * notification posted or cancelled is reported as it happens (see [NotificationsShadow]). When the
 * app starts its own MainActivity after its process was killed, MainActivity comes up anew as in a
 * new process (see [relaunched]).
 */
package stubs

import android.app.Activity
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import android.os.Process
import android.os.SystemClock
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowNotificationManager
import org.robolectric.shadows.ShadowProcess

class AndroidPart(private var mainActivity: Activity, private val relaunch: ((Intent) -> Activity)? = null) {
    var nextViewId = 1
    private val app = mainActivity.application
    private val services = mutableMapOf<String, ServiceController<out Service>>()
    private var startId = 0
    private val rtcDue = java.util.WeakHashMap<Any, Long>()

    private class Launched(val controller: ActivityController<out Activity>, val caller: Activity, val request: ShadowActivity.IntentForResult)

    private val launched = mutableListOf<Launched>()
    private val surfaces = java.util.Collections.newSetFromMap(java.util.WeakHashMap<SurfaceView, Boolean>())

    companion object {
        const val REAL_MS = 30_000L
    }

    /** The activity on top: the newest launched one still alive, else MainActivity. */
    fun top(): Activity = launched.lastOrNull()?.controller?.get() ?: mainActivity

    /** One round: the main looper idled, then activities, services and surfaces looked after. */
    fun step() {
        idleMain()
        activities()
        services()
        alarms()
        surfaces(top().window.decorView)
        idleMain()
        Thread.sleep(5)
    }

    /**
     * Lets [ms] pass: the main looper clock advances in small steps while background threads get
     * real time, the first [REAL_MS] of it one for one and the rest of a long wait in short sleeps.
     */
    fun pass(ms: Long) {
        var left = ms
        while (left > 0) {
            val d = minOf(if (ms - left < REAL_MS) 10L else 60_000L, left)
            Thread.sleep(minOf(d, 10L))
            advanceMain(d)
            idleMain()
            activities()
            services()
            alarms()
            left -= d
        }
        step()
    }

    private fun activities() {
        while (true) {
            val started = shadowOf(mainActivity).nextStartedActivityForResult ?: break
            val intent = started.intent
            val component = intent.component ?: intent.resolveActivity(app.packageManager)
            if (relaunch != null && component?.className == mainActivity.javaClass.name && ShadowProcess.wasKilled(Process.myPid())) {
                relaunched(intent, relaunch)
            } else if (component?.packageName == app.packageName && component.className != mainActivity.javaClass.name) {
                val cls = Class.forName(component.className).asSubclass(Activity::class.java)
                println("Android: launched ${cls.simpleName}")
                launched.add(Launched(Robolectric.buildActivity(cls, intent).setup(), top(), started))
            } else {
                println("Android: started ${intent.action} ${intent.dataString ?: ""} ${intent.`package` ?: component?.packageName ?: ""} (not in this app)".trim())
                val picked = pickedTree(intent)
                if (intent.action == Intent.ACTION_OPEN_DOCUMENT_TREE) println("Android: picker ${picked ?: "cancelled"}")
                if (started.requestCode >= 0) shadowOf(mainActivity).receiveResult(
                    intent, if (picked != null) Activity.RESULT_OK else Activity.RESULT_CANCELED, picked?.let { Intent().setData(it) })
            }
        }
        for (l in launched.toList()) {
            val activity = l.controller.get()
            if (!activity.isFinishing) continue
            launched.remove(l)
            val shadow = shadowOf(activity)
            l.controller.pause().stop().destroy()
            println("Android: ${activity.javaClass.simpleName} finished with result ${shadow.resultCode}")
            if (l.request.requestCode >= 0) shadowOf(l.caller).receiveResult(l.request.intent, shadow.resultCode, shadow.resultIntent)
        }
    }

    /**
     * The app's process was killed and the app started its launcher activity: as Android does, a new
     * process brings MainActivity up anew ([relaunch], on a fresh main engine). The app's files and
     * prefs stay; the old process's activities and services go, without callbacks (nothing runs in
     * a killed process). The JVM is the same, so what the app keeps in memory stays.
     */
    private fun relaunched(intent: Intent, relaunch: (Intent) -> Activity) {
        ShadowProcess.clearKilledProcesses()
        launched.clear()
        services.clear()
        mainActivity = relaunch(intent)
        println("Android: process killed; ${mainActivity.javaClass.simpleName} relaunched on a fresh main engine")
    }

    /** The tree the folder picker hands back: the folder it opened at, on a volume the provider serves. */
    private fun pickedTree(intent: Intent): Uri? {
        if (intent.action != Intent.ACTION_OPEN_DOCUMENT_TREE) return null
        val initial = intent.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri::class.java) ?: return null
        val id = DocumentsContract.getDocumentId(initial)
        return if (ExternalStorageDocuments.volumes.containsKey(id.substringBefore(':'))) ExternalStorageDocuments.treeUri(id.substringBefore(':'), id.substringAfter(':')) else null
    }

    private fun services() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            val name = intent.component?.className ?: continue
            val running = services[name]
            if (running != null) {
                running.withIntent(intent).startCommand(0, ++startId)
            } else {
                val cls = Class.forName(name).asSubclass(Service::class.java)
                println("Android: service ${cls.simpleName} created")
                services[name] = Robolectric.buildService(cls, intent).create().startCommand(0, ++startId)
            }
        }
        while (true) {
            val intent = shadowOf(app).nextStoppedService ?: break
            services.remove(intent.component?.className)?.let { stop(it) }
        }
        for ((name, controller) in services.toList()) {
            if (shadowOf(controller.get()).isStoppedBySelf) {
                services.remove(name)
                stop(controller)
            }
        }
    }

    private fun stop(controller: ServiceController<out Service>) {
        controller.destroy()
        println("Android: service ${controller.get().javaClass.simpleName} destroyed")
    }

    /** A SurfaceView on screen gets its surface (see Surfaces). */
    private fun surfaces(view: View) {
        if (view is SurfaceView && view.isShown && surfaces.add(view)) Surfaces.show(view)
        if (view is ViewGroup) for (i in 0 until view.childCount) surfaces(view.getChildAt(i))
    }

    /**
     * Each alarm whose time has come is fired. A wait advances the looper clock but not the wall
     * clock the app reads, so an RTC alarm falls due once as much time has passed since it was
     * armed (first seen) as it was set ahead of the wall clock.
     */
    private fun alarms() {
        val manager = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        for (alarm in manager.scheduledAlarms) {
            val rtc = alarm.type == AlarmManager.RTC || alarm.type == AlarmManager.RTC_WAKEUP
            val now = SystemClock.elapsedRealtime()
            val due = if (rtc) rtcDue.getOrPut(alarm) { now + alarm.triggerAtMs - System.currentTimeMillis() } else alarm.triggerAtMs
            if (due <= now) {
                println("Android: alarm due")
                manager.fireAlarm(alarm)
            }
        }
    }
}

/**
 * The device's notification manager as Robolectric's, reporting each notification the app posts
 * (id, channel, title and text) or cancels as it happens. Registered by the start's configuration.
 */
@Implements(NotificationManager::class)
class NotificationsShadow : ShadowNotificationManager() {
    @Implementation
    override fun notify(tag: String?, id: Int, notification: Notification) {
        super.notify(tag, id, notification)
        val text = listOf(Notification.EXTRA_TITLE, Notification.EXTRA_TEXT).mapNotNull(notification.extras::getCharSequence)
        println("Android: notification $id on ${notification.channelId}: ${text.joinToString(" / ")}")
    }

    @Implementation
    override fun cancel(tag: String?, id: Int) {
        if (getNotification(tag, id) != null) println("Android: notification $id cancelled")
        super.cancel(tag, id)
    }
}
