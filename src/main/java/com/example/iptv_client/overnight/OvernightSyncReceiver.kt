package com.example.iptv_client.overnight

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import com.example.iptv_client.ForegroundStarter

/**
 * Recibe la alarma programada y arranca el servicio de sincronización nocturna.
 */
class OvernightSyncReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Other actions are ignored, so only the PendingIntent built by the scheduler starts a
        // run.
        if (intent.action != ACTION_FIRE) return
        val i = Intent(context, OvernightSyncService::class.java)
            .setAction("com.tivratv.tv.OVERNIGHT_RUN")
            .putExtra(
                "trigger",
                "alarm"
            )
        // The system can refuse a foreground start from the background. The failure is recorded as
        // a skipped alarm run, and the alarm is re-armed.
        try {
            ForegroundStarter.start(context, i)
        } catch (e: Throwable) {
            Log.w(
                OvernightSyncScheduler.TAG,
                "startForegroundService refused: ${e.javaClass.simpleName}: ${e.message}"
            )
            OvernightSyncService.recordOutcome(
                context, "skipped", "fgs refused", "alarm", "",
            )
            // Sin run no llega nada que re-arme; rearmar uno mismo es el único camino.
            OvernightSyncScheduler(context).arm("fgs refused")
        }
    }

    companion object {
        const val ACTION_FIRE = "com.tivratv.tv.OVERNIGHT_SYNC"
    }
}
