package com.example.iptv_client

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Receives the system `MY_PACKAGE_REPLACED` broadcast and immediately
 * kills this process, so the next launch after an update starts cold.
 *
 * Only the exact MY_PACKAGE_REPLACED action is acted on; any other
 * broadcast is ignored.
 */
class SelfReplaceKiller : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_MY_PACKAGE_REPLACED) return
        Log.i(
            TAG,
            "MY_PACKAGE_REPLACED received — killing PID ${android.os.Process.myPid()} so the next launch is clean",
        )
        android.os.Process.killProcess(android.os.Process.myPid())
    }

    companion object {
        private const val TAG = "TivraSelfReplaceKiller"
    }
}
