package com.example.iptv_client.overnight

import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.provider.Settings
import android.util.Log

import com.example.iptv_client.ForegroundStarter
import com.example.iptv_client.RecordingForegroundService

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Manejador del canal tivra/overnight_sync.
 */
class OvernightChannel(
    private val ctx: Context,
    private val service: OvernightSyncService?,
    // null = se usan los callbacks registrados por el motor principal (mainRunCallbacks).
    private val onDone: ((String) -> Unit)? = null,
    private val onSkipped: ((String) -> Unit)? = null,
) : MethodChannel.MethodCallHandler {
    // Callbacks registrados por el motor principal; se usan cuando no se pasaron
    // los del constructor.
    class RunCallbacks(val onDone: (String) -> Unit, val onSkipped: (String) -> Unit)

    /**
     * Each branch answers result exactly once. Unknown method names get notImplemented so the Dart
     * side sees a MissingPluginException.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "isCharging" -> result.success(isCharging())
            "isUnmetered" -> result.success(isUnmetered())
            "isTv" -> result.success(isTv())
            "isRecording" -> result.success(RecordingForegroundService.currentOutputPath != null)
            "lastRun" -> result.success(
                ctx.getSharedPreferences(OvernightSyncScheduler.PREFS, Context.MODE_PRIVATE)
                    .getString(OvernightSyncScheduler.KEY_LAST_RUN, null)
            )
            // Dart pide armar la alarma; se devuelve cuándo quedó y si es exacta.
            "schedule" -> {
                try {
                    // A missing "reason" argument is logged as "dart". Any Throwable from arm is
                    // returned to Dart as "arm_failed" instead of escaping the handler.
                    val armed = OvernightSyncScheduler(ctx).arm(call.argument<String>("reason") ?: "dart")
                    // "at" is epoch millis. With overnight sync disabled, arm cancels the alarm
                    // and this returns at=0, exact=false.
                    result.success(mapOf("at" to armed.at, "exact" to armed.exact))
                } catch (e: Throwable) {
                    Log.w(OvernightSyncScheduler.TAG, "arm (dart) failed: ${e.javaClass.simpleName}: ${e.message}")
                    result.error("arm_failed", e.message, null)
                }
            }
            "cancel" -> {
                OvernightSyncScheduler(ctx).cancel()
                result.success(null)
            }
            "permissionState" -> result.success(OvernightSyncScheduler(ctx).permissionState())
            // Lanza una vuelta manual del servicio en primer plano.
            "runNow" -> {
                // Same action as the alarm path in OvernightSyncReceiver. Only the "manual"
                // trigger tells the two apart.
                val i = Intent(ctx, OvernightSyncService::class.java)
                    .setAction("com.tivratv.tv.OVERNIGHT_RUN")
                    .putExtra("trigger", "manual")
                ForegroundStarter.start(ctx, i)
                result.success(null)
            }
            // Avance informado desde Dart; solo se registra en el log.
            "progress" -> {
                val providerId = call.argument<String>("provider")
                val phase = call.argument<String>("phase")
                Log.i(OvernightSyncScheduler.TAG, "progress $providerId: $phase")
                result.success(null)
            }
            // Fin del run: se avisa al callback propio o, si no hay, al del motor principal.
            "done" -> {
                // A missing summary becomes "{}", so the callback always gets a JSON object
                // string. The constructor callback wins over the main engine's. If neither is set,
                // nothing is called but Dart still gets success.
                val summary = call.argument<String>("summary") ?: "{}"
                (onDone ?: mainRunCallbacks?.onDone)?.invoke(summary)
                result.success(null)
            }
            "skipped" -> {
                // A missing reason becomes "unknown". The callback lookup falls back the same way
                // as for "done".
                val reason = call.argument<String>("reason") ?: "unknown"
                (onSkipped ?: mainRunCallbacks?.onSkipped)?.invoke(reason)
                result.success(null)
            }
            "openExactAlarmSettings" -> {
                // The exact-alarm settings screen exists only from Android 12 (S). Below that,
                // nothing opens and success is still returned. NEW_TASK is needed because ctx need
                // not be an Activity.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    ctx.startActivity(
                        Intent(
                            Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                            Uri.parse("package:${ctx.packageName}")
                        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                }
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    private fun isTv(): Boolean {
        val mode = ctx.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        return mode.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
    }

    // La red activa tiene INTERNET y no es medida. En TV también vale, aunque figure
    // medida, un enlace local (Wi-Fi o ethernet): el de la red activa o, bajo VPN,
    // el de la red subyacente.
    private fun isUnmetered(): Boolean {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network or no capabilities, the answer is false without checking the TV
        // exception.
        val net = cm.activeNetwork ?: run {
            Log.d(OvernightSyncScheduler.TAG, "isUnmetered: no active network")
            return false
        }
        val caps = cm.getNetworkCapabilities(net) ?: run {
            Log.d(OvernightSyncScheduler.TAG, "isUnmetered: no caps")
            return false
        }
        val internet = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        val unmetered = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        // Set whenever the active network carries a VPN transport. Only then is an underlying
        // network searched for.
        val onVpn = caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
        val tvLike = isTv()
        // Bajo VPN se busca la red subyacente: otra red, que no sea VPN, con INTERNET.
        val underlying = if (onVpn) cm.allNetworks
            .asSequence()
            .filter { it != net }
            .mapNotNull { cm.getNetworkCapabilities(it) }
            .firstOrNull {
                !it.hasTransport(NetworkCapabilities.TRANSPORT_VPN) &&
                    it.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            } else null
        // && binds tighter than ||. Example: a TV on Wi-Fi marked metered gives internet=true,
        // unmetered=false, tvLike=true and a local link, so ok=true. A phone on the same network
        // gives false.
        val ok = internet && (unmetered || tvLike && (isLocalLink(caps) ||
            underlying != null && isLocalLink(underlying)))
        Log.d(
            OvernightSyncScheduler.TAG,
            "isUnmetered=$ok tv=$tvLike internet=$internet metered=${!unmetered} " +
                "transports=${transports(caps)}" +
                if (onVpn) " underlying=${underlying?.let(::transports) ?: "none"}" else ""
        )
        return ok
    }

    // Enlace local (ethernet o Wi-Fi) para la excepción en TV.
    private fun isLocalLink(caps: NetworkCapabilities): Boolean =
        caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)

    // Transportes de la red (cellular/wifi/bluetooth/ethernet/vpn) para la
    // línea de diagnóstico: distingue un "wifi" limpio de un "wifi+vpn".
    private fun transports(c: NetworkCapabilities): String = listOf(
        NetworkCapabilities.TRANSPORT_CELLULAR to "cellular",
        NetworkCapabilities.TRANSPORT_WIFI to "wifi",
        NetworkCapabilities.TRANSPORT_BLUETOOTH to "bluetooth",
        NetworkCapabilities.TRANSPORT_ETHERNET to "ethernet",
        NetworkCapabilities.TRANSPORT_VPN to "vpn",
    ).filter { (t, _) -> c.hasTransport(t) }.joinToString("+") { it.second }
        .ifEmpty { "none" }

    private fun isCharging(): Boolean {
        val bm = ctx.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        return bm.isCharging
    }

    companion object {
        const val NAME = "tivra/overnight_sync"

        /**
         * Volatile so a value set on one thread is seen by reads from another.
         */
        @Volatile
        var mainEngineChannel: MethodChannel? = null

        /**
         * Read by "done"/"skipped" only when the constructor callbacks are null.
         */
        @Volatile
        var mainRunCallbacks: RunCallbacks? = null
    }
}
