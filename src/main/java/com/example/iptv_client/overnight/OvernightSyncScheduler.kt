package com.example.iptv_client.overnight

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.util.Log

import java.time.Instant
import java.time.ZonedDateTime
import java.util.UUID

import org.json.JSONObject

/**
 * Calcula cuándo toca la próxima vuelta y arma la alarma. El reloj se inyecta
 * (clock), así las decisiones se toman sobre el instante que se le pasa.
 */
class OvernightSyncScheduler(
    private val ctx: Context,
    private val clock: () -> ZonedDateTime = { ZonedDateTime.now() }
) {
    // Getter, so every access fetches the preferences again, including values written from Dart.
    private val prefs: SharedPreferences get() = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val am get() = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    fun enabled(): Boolean = prefs.getBoolean(KEY_ENABLED, true)

    /**
     * La ventana (start, end) en minutos del día. El end se deriva de start; un start
     * fuera de 0..1439 cae al default.
     */
    fun window(): Pair<Int, Int> {
        // Read as Number because the stored value may be Int or Long. Absent or non-numeric means
        // 180, that is 03:00.
        val raw = (prefs.all[KEY_START] as? Number)?.toInt() ?: OvernightWindow.DEFAULT_START_MIN
        val s = if (raw in 0..1439) raw else {
            Log.w(TAG, "start $raw is outside 0..1439, using default")
            OvernightWindow.DEFAULT_START_MIN
        }
        return s to OvernightWindow.endFor(s)
    }

    // Cuándo terminó el último run, para saber si la vuelta de esta ventana ya se
    // ejecutó.
    private fun lastRunFinishedAt(): Long? = try {
        // Missing, malformed JSON or no "finishedAt" all yield null, treated as no previous run.
        prefs.getString(KEY_LAST_RUN, null)?.let { JSONObject(it).getLong("finishedAt") }
    } catch (_: Exception) { null }

    // Id estable de esta instalación; de él sale el desfase propio de cada equipo
    // dentro de la ventana.
    private fun installId(): String {
        val existing = prefs.getString(KEY_INSTALL_ID, null)
        if (existing != null) return existing
        // Created on first use and kept afterwards, so the per-device offset stays the same across
        // arms.
        val id = UUID.randomUUID().toString()
        prefs.edit().putString(KEY_INSTALL_ID, id).apply()
        return id
    }

    fun canExact(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms()

    /**
     * Estado del permiso de alarmas exactas: "not_needed", "granted" o "missing".
     */
    fun permissionState(): String = when {
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S -> "not_needed"
        am.canScheduleExactAlarms() -> "granted"
        else -> "missing"
    }

    // Fixed request code and action, so each arm replaces the previous alarm and cancel matches
    // it.
    private fun pendingIntent(): PendingIntent = PendingIntent.getBroadcast(
        ctx,
        REQUEST_CODE,
        Intent(ctx, OvernightSyncReceiver::class.java).setAction(OvernightSyncReceiver.ACTION_FIRE),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    private fun setAlarm(exact: Boolean, at: Long, pi: PendingIntent) {
        if (exact) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
        else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
    }

    // neverNow=true forbids firing immediately even inside the window.
    fun arm(reason: String, neverNow: Boolean = false): ArmResult {
        // When disabled, any pending alarm is removed and at=0 is returned.
        if (!enabled()) {
            cancel()
            return ArmResult(0, false)
        }

        val (start, end) = window()
        val now = clock()

        // ¿Ya terminó una vuelta dentro de la ventana en curso?
        val ranThisWindow = OvernightWindow.contains(now, start, end) &&
            lastRunFinishedAt()?.let {
                // Counts only if finishedAt lies between this window's start and now. A future
                // timestamp does not count.
                val ranAt = Instant.ofEpochMilli(it).atZone(now.zone)
                !ranAt.isBefore(OvernightWindow.occurrenceStart(now, start, end)) &&
                    !ranAt.isAfter(now)
            } == true

        // Disparar ya solo si no se pidió lo contrario, la app no está en primer plano
        // y esta ventana todavía no corrió.
        val allowNow = !neverNow && !AppForeground.activityResumed && !ranThisWindow
        val at = OvernightWindow.nextStart(now, start, end, OvernightWindow.offsetFor(installId()), allowNow)
        val millis = at.toInstant().toEpochMilli()
        val pi = pendingIntent()

        val exact = canExact()
        // canExact can pass and the set still throw if the permission was revoked meanwhile.
        try {
            setAlarm(exact, millis, pi)
        } catch (e: SecurityException) {
            // Si la exacta se rechaza se arma inexacta, así el re-armado no se corta.
            setAlarm(false, millis, pi)
            Log.w(TAG, "exact alarm refused, armed inexact: ${e.message}")
            // KEY_NEXT_AT is stored on both paths, so it always matches the armed time.
            prefs.edit().putLong(KEY_NEXT_AT, millis).apply()
            return ArmResult(millis, false)
        }
        prefs.edit().putLong(KEY_NEXT_AT, millis).apply()
        Log.i(TAG, "armed ($reason): $at exact=$exact")
        return ArmResult(millis, exact)
    }

    fun cancel() {
        am.cancel(pendingIntent())
        prefs.edit().remove(KEY_NEXT_AT).apply()
        Log.i(TAG, "cancelled")
    }

    companion object {
        const val TAG = "TivraOvernight"
        const val PREFS = "FlutterSharedPreferences" // shared_preferences de Flutter
        const val REQUEST_CODE = 7230
        const val KEY_ENABLED = "flutter.settings_overnightSync"
        const val KEY_START = "flutter.settings_overnightWindowStart"
        const val KEY_LAST_RUN = "flutter.overnight_last_run"
        const val KEY_INSTALL_ID = "flutter.overnight_install_id"
        const val KEY_NEXT_AT = "flutter.overnight_next_at"
    }
}
