package com.example.iptv_client

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/**
 * User-facing notifications of the recording scheduler: a failed scheduled recording is posted on
 * its own channel. Works from a worker with no activity: tapping it opens the app.
 */
object SchedulerNotifications {
    const val CHANNEL_ID = "tivra_scheduler"
    private const val TAG = "TivraScheduler"

    /** Creating the channel again with the same id is harmless. */
    fun ensureChannel(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Scheduled recordings", NotificationManager.IMPORTANCE_DEFAULT),
        )
    }

    /** Posts [title]/[body]; the same body replaces its earlier notification. */
    fun postFailure(context: Context, title: String, body: String) {
        val ctx = context.applicationContext
        ensureChannel(ctx)
        val open = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)?.let {
            PendingIntent.getActivity(ctx, 0, it, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        }
        val note = NotificationCompat.Builder(ctx, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_error)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
        try {
            NotificationManagerCompat.from(ctx).notify(body.hashCode(), note)
        } catch (e: SecurityException) {
            // Notifications not permitted (POST_NOTIFICATIONS refused): the failure stays in the log.
            Log.w(TAG, "failure notification refused: ${e.message}")
        }
    }
}
