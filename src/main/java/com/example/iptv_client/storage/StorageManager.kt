package com.example.iptv_client.storage

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.util.concurrent.ConcurrentHashMap
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class StorageManager private constructor(private val ctx: Context) {

    /**
     * Serialises config writes with cache fills. The test seams bypass it, which is why the cache
     * map is concurrent.
     */
    private val mutex = Mutex()

    /**
     * Per-role active target cache. Cleared on every config change
     * that affects the role.
     */
    private val activeTargets = ConcurrentHashMap<StorageRole, StorageTarget>()

    /* ---------------- SharedPreferences accessors ---------------- */

    private fun plainPrefs() =
        ctx.getSharedPreferences(PLAIN_PREFS, Context.MODE_PRIVATE)

    /**
     * A new store instance and master key are built on every call. Creating or reading the store
     * can throw, which is why most callers wrap it in try/catch.
     */
    private fun encryptedPrefs() = EncryptedSharedPreferences.create(
        ctx,
        ENCRYPTED_PREFS,
        MasterKey.Builder(ctx).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    /* ---------------- Role-aware key helpers ----------------
     *
     * Every preference key is prefixed with the role's prefix, so each
     * role keeps its own target configuration.
     */
    private fun typeKey(r: StorageRole)      = r.prefix + KEY_TARGET_TYPE
    private fun safUriKey(r: StorageRole)    = r.prefix + KEY_SAF_URI
    private fun safNameKey(r: StorageRole)   = r.prefix + KEY_SAF_NAME
    private fun usbUuidKey(r: StorageRole)   = r.prefix + KEY_USB_UUID
    private fun usbRootKey(r: StorageRole)   = r.prefix + KEY_USB_ROOT
    private fun usbNameKey(r: StorageRole)   = r.prefix + KEY_USB_NAME
    private fun smbServerKey(r: StorageRole) = r.prefix + KEY_SMB_SERVER
    private fun smbShareKey(r: StorageRole)  = r.prefix + KEY_SMB_SHARE
    private fun smbSubPathKey(r: StorageRole) = r.prefix + KEY_SMB_SUB_PATH
    private fun smbUserKey(r: StorageRole)   = r.prefix + KEY_SMB_USER
    private fun smbPwdKey(r: StorageRole)    = r.prefix + KEY_SMB_PASSWORD

    /* ---------------- Role capability gate ---------------- */

    /** SMB is allowed only for Recordings. */
    fun canUseSmb(role: StorageRole = StorageRole.RECORDINGS): Boolean =
        role == StorageRole.RECORDINGS

    /* ---------------- Public query ---------------- */

    fun currentTargetType(role: StorageRole = StorageRole.RECORDINGS): String =
        plainPrefs().getString(typeKey(role), TYPE_NONE) ?: TYPE_NONE

    fun currentDescriptor(role: StorageRole = StorageRole.RECORDINGS): TargetDescriptor? {
        val p = plainPrefs()
        return when (currentTargetType(role)) {
            TYPE_SAF -> {
                // A type key without its required fields yields null rather than a partial
                // descriptor. Optional fields fall back to defaults.
                val uri  = p.getString(safUriKey(role), null) ?: return null
                val name = p.getString(safNameKey(role), "Unknown drive") ?: "Unknown drive"
                SafDescriptor(uri, name)
            }
            TYPE_SMB -> {
                val server = p.getString(smbServerKey(role), null) ?: return null
                val share  = p.getString(smbShareKey(role), null) ?: return null
                val sub    = p.getString(smbSubPathKey(role), "") ?: ""
                val user   = p.getString(smbUserKey(role), "") ?: ""
                // The display name is derived from server, share and sub-path, never stored.
                SmbDescriptor(server, share, sub, user, SmbDescriptor.buildDisplayName(server, share, sub))
            }
            TYPE_USB -> {
                val uuid = p.getString(usbUuidKey(role), null) ?: return null
                val rel  = p.getString(usbRootKey(role), null) ?: return null
                val name = p.getString(usbNameKey(role), "USB drive") ?: "USB drive"
                UsbDirectDescriptor(uuid, rel, name)
            }
            else -> null
        }
    }

    /** Returns the active target for `role`, constructing it if needed. */
    suspend fun activeTarget(role: StorageRole = StorageRole.RECORDINGS): StorageTarget? =
        mutex.withLock {
            // The cache is checked under the mutex, so concurrent callers never build two targets
            // for the same role.
            activeTargets[role]?.let { return@withLock it }
            val d = currentDescriptor(role) ?: return@withLock null
            val t: StorageTarget = when (d) {
                is SafDescriptor       -> SafStorageTarget(ctx, d)
                is SmbDescriptor       -> {
                    // Unlike the peek helpers, an exception from the encrypted store propagates
                    // out of activeTarget. withLock still releases the mutex.
                    val pwd = encryptedPrefs().getString(smbPwdKey(role), "") ?: ""
                    SmbStorageTarget(d, pwd)
                }
                is UsbDirectDescriptor -> UsbDirectStorageTarget(ctx, d)
            }
            activeTargets[role] = t
            t
        }

    suspend fun setSafTarget(
        role: StorageRole = StorageRole.RECORDINGS,
        uriString: String,
        displayName: String,
    ): StorageTarget? = mutex.withLock {
        // Clear any prior target of the other backend for this role so both
        // don't sit around, and a different earlier tree's grant.
        wipeSmbConfig(role)
        wipeUsbConfig(role)
        if (plainPrefs().getString(safUriKey(role), null) != uriString) wipeSafConfig(role)
        plainPrefs().edit()
            .putString(typeKey(role),    TYPE_SAF)
            .putString(safUriKey(role),  uriString)
            .putString(safNameKey(role), displayName)
            .apply()
        // Dropping the cache makes the next activeTarget rebuild from the new prefs. The
        // previously cached instance, or null, is what the caller gets back.
        activeTargets.remove(role)
    }

    suspend fun setSmbTarget(
        role: StorageRole = StorageRole.RECORDINGS,
        server: String,
        share: String,
        subPath: String,
        username: String,
        password: String,
    ): Unit = mutex.withLock {
        // A rejected call changes neither the prefs nor the cached target.
        if (!canUseSmb(role)) {
            Log.w(TAG, "setSmbTarget rejected for role=$role (SMB not allowed)")
            return@withLock
        }
        // Only the other backends are wiped, so this role's stored SMB password survives and the
        // keep-existing sentinel below can leave it untouched.
        wipeSafConfig(role)
        wipeUsbConfig(role)
        plainPrefs().edit()
            .putString(typeKey(role),     TYPE_SMB)
            .putString(smbServerKey(role), server)
            .putString(smbShareKey(role),  share)
            .putString(smbSubPathKey(role), subPath)
            .putString(smbUserKey(role),   username)
            .apply()
        // The sentinel password = "keep whatever is already stored for this role"
        if (password != KEEP_EXISTING_PASSWORD_SENTINEL)
            encryptedPrefs().edit().putString(smbPwdKey(role), password).apply()
        activeTargets.remove(role)
    }

    /**
     * True iff there is a stored (non-empty) SMB password for `role`.
     */
    fun hasStoredSmbPassword(role: StorageRole = StorageRole.RECORDINGS): Boolean =
        try {
            (encryptedPrefs().getString(smbPwdKey(role), "") ?: "").isNotEmpty()
        } catch (t: Throwable) {
            // An unreadable encrypted store is treated as having no stored password.
            Log.d(TAG, "hasStoredSmbPassword: ${t.message}")
            false
        }

    /**
     * Read-only peek at the encrypted-stored SMB password for `role`,
     * or empty string if none has been saved or it can't be read.
     */
    fun peekStoredSmbPasswordOrEmpty(
        role: StorageRole = StorageRole.RECORDINGS,
    ): String = try {
        encryptedPrefs().getString(smbPwdKey(role), "") ?: ""
    } catch (t: Throwable) {
        Log.d(TAG, "peekStoredSmbPasswordOrEmpty: ${t.message}")
        ""
    }

    suspend fun setUsbTarget(
        role: StorageRole = StorageRole.RECORDINGS,
        volumeUuid: String,
        rootRel: String,
        displayName: String,
    ): StorageTarget? = mutex.withLock {
        wipeSafConfig(role)
        wipeSmbConfig(role)
        plainPrefs().edit()
            .putString(typeKey(role),     TYPE_USB)
            .putString(usbUuidKey(role),  volumeUuid)
            .putString(usbRootKey(role),  rootRel)
            .putString(usbNameKey(role),  displayName)
            .apply()
        activeTargets.remove(role)
    }

    suspend fun clearTarget(role: StorageRole = StorageRole.RECORDINGS): StorageTarget? = mutex.withLock {
        wipeSafConfig(role)
        wipeSmbConfig(role)
        wipeUsbConfig(role)
        plainPrefs().edit().putString(typeKey(role), TYPE_NONE).apply()
        // Returns the target that was cached before clearing, or null if none was built.
        activeTargets.remove(role)
    }

    /**
     * Write a short burst of random bytes to the active target and
     * measure observed throughput in Mbps. The probe file is deleted
     * (best-effort) before returning, on success and on failure.
     *
     * Bounded by either `durationSec` seconds OR 32 MiB, whichever
     * comes first.
     */
    suspend fun testWrite(role: StorageRole = StorageRole.RECORDINGS, durationSec: Int = 5): TestWriteResult {
        // The target is captured once, and the writes run without the mutex. A concurrent set or
        // clear for this role does not redirect a probe that is already running.
        val t = activeTarget(role) ?: return TestWriteResult(false, 0.0, 0, "No target configured")

        // SMB-specific: surface a clearer error if the configured
        // sub-path doesn't exist or isn't writable BEFORE the probe runs.
        if (t is SmbStorageTarget) {
            if (!t.ensureSubPathExists()) {
                return TestWriteResult(
                    success = false,
                    mbps = 0.0,
                    bytesWritten = 0,
                    error = "Subdirectory unreachable — check it exists and is writable.",
                )
            }
        }

        val chunk = ByteArray(64 * 1024).also { Random.nextBytes(it) }
        // Multiplying by 1000L keeps the deadline in Long arithmetic. With durationSec at zero or
        // below the loop never writes, but the probe file is still opened and then deleted.
        val deadline = System.currentTimeMillis() + durationSec * 1000L
        // 32 MiB is exactly 512 chunks of 64 KiB, so the size cap stops on a chunk boundary. The
        // time check can overrun the deadline by at most one chunk write.
        val maxBytes = 32L * 1024L * 1024L     // 32 MiB ceiling
        // The millisecond timestamp keeps repeated probes from reusing one file name.
        val testFile = "tivra-probe-${System.currentTimeMillis()}.bin"
        var written = 0L
        val start = System.currentTimeMillis()
        return try {
            withContext(Dispatchers.IO) {
                t.openOutputStream(testFile).use { os ->
                    while (System.currentTimeMillis() < deadline && written < maxBytes) {
                        os.write(chunk)
                        written += chunk.size
                    }
                    os.flush()
                }
            }
            val elapsedMs = System.currentTimeMillis() - start
            // Example: 32 MiB (33,554,432 bytes) in 4000 ms is 268,435,456 bits, which is 268.4 Mb
            // over 4 s, or about 67.1 Mbps. Elapsed time includes the flush and close.
            val mbps = (written * 8.0 / 1_000_000.0) / (elapsedMs / 1000.0)
            Log.i(TAG, "testWrite: $written bytes in ${elapsedMs}ms → ${"%.1f".format(mbps)} Mbps")
            // Cache the result on the active target.
            t.lastMbps = mbps
            // Best-effort cleanup
            try { t.delete(testFile) } catch (_: Throwable) { /* ignore */ }
            TestWriteResult(true, mbps, written, null)
        } catch (e: Throwable) {
            Log.w(TAG, "testWrite failed: ${e.message}")
            try { t.delete(testFile) } catch (_: Throwable) { /* ignore */ }
            TestWriteResult(false, 0.0, written, e.message ?: "unknown")
        }
    }

    /**
     * One-shot migration: copies a legacy target stored under the bare
     * keys ("target_type" etc.) to the Recordings role keys, and the
     * legacy SMB password to the Recordings password key.
     *
     * Writes a flag so subsequent launches skip it.
     */
    fun migrateLegacyTargetIfNeeded() {
        val p = plainPrefs()
        // The flag is set even when no legacy type exists, so this runs at most once. The legacy
        // bare keys are left in place.
        if (p.getBoolean(MIGRATED_FLAG, false)) return
        // If a legacy target exists, copy it under the Recordings role.
        val legacyType = p.getString(KEY_TARGET_TYPE, null)
        if (legacyType != null && legacyType != TYPE_NONE) {
            val ed = p.edit()
            ed.putString(typeKey(StorageRole.RECORDINGS), legacyType)
            p.getString(KEY_SAF_URI, null)?.let { ed.putString(safUriKey(StorageRole.RECORDINGS), it) }
            p.getString(KEY_SAF_NAME, null)?.let { ed.putString(safNameKey(StorageRole.RECORDINGS), it) }
            p.getString(KEY_SMB_SERVER, null)?.let { ed.putString(smbServerKey(StorageRole.RECORDINGS), it) }
            p.getString(KEY_SMB_SHARE, null)?.let { ed.putString(smbShareKey(StorageRole.RECORDINGS), it) }
            p.getString(KEY_SMB_SUB_PATH, null)?.let { ed.putString(smbSubPathKey(StorageRole.RECORDINGS), it) }
            p.getString(KEY_SMB_USER, null)?.let { ed.putString(smbUserKey(StorageRole.RECORDINGS), it) }
            // Buffer defaults to NONE until the user configures it.
            ed.putString(typeKey(StorageRole.BUFFER), TYPE_NONE)
            ed.apply()
            try {
                // This runs after the plain keys are applied. A failure here is logged, and the
                // migrated flag is still written below.
                val legacyPwd = encryptedPrefs().getString(KEY_SMB_PASSWORD, "") ?: ""
                if (legacyPwd.isNotEmpty()) encryptedPrefs().edit().putString(smbPwdKey(StorageRole.RECORDINGS), legacyPwd).apply()
            } catch (t: Throwable) { Log.d(TAG, "pwd migrate: ${t.message}") }
        }
        p.edit().putBoolean(MIGRATED_FLAG, true).apply()
    }

    /* ---------------- Migration ----------------
     *
     * Moving a role to another target: prepareMigration keeps the role's current configuration
     * aside, commitMigration makes the SAF tree `uri` (when given) the role's target and drops what
     * was kept, abortMigration puts the kept configuration back. clearMigration drops what every
     * role kept.
     */
    private fun configKeys(r: StorageRole) = listOf(
        typeKey(r), safUriKey(r), safNameKey(r), usbUuidKey(r), usbRootKey(r), usbNameKey(r),
        smbServerKey(r), smbShareKey(r), smbSubPathKey(r), smbUserKey(r),
    )

    fun prepareMigration(role: StorageRole) {
        val p = plainPrefs()
        val ed = p.edit()
        // putString with null removes the kept key, so an unset key stays unset on abort.
        for (k in configKeys(role)) ed.putString(KEPT_PREFIX + k, p.getString(k, null))
        ed.putBoolean(KEPT_PREFIX + role.prefix, true).apply()
        try {
            encryptedPrefs().edit().putString(KEPT_PREFIX + smbPwdKey(role), peekStoredSmbPasswordOrEmpty(role)).apply()
        } catch (t: Throwable) { Log.d(TAG, "prepareMigration (encrypted prefs): ${t.message}") }
    }

    fun commitMigration(role: StorageRole, uri: String?) {
        if (uri != null) runBlocking { setSafTarget(role, uri, "USB drive") }
        dropKept(role)
    }

    fun abortMigration(role: StorageRole) {
        val p = plainPrefs()
        // Nothing was kept aside for this role: its current target stays.
        if (!p.getBoolean(KEPT_PREFIX + role.prefix, false)) return
        val ed = p.edit()
        for (k in configKeys(role)) ed.putString(k, p.getString(KEPT_PREFIX + k, null))
        ed.apply()
        try {
            val pwd = encryptedPrefs().getString(KEPT_PREFIX + smbPwdKey(role), "") ?: ""
            if (pwd.isNotEmpty()) encryptedPrefs().edit().putString(smbPwdKey(role), pwd).apply()
        } catch (t: Throwable) { Log.d(TAG, "abortMigration (encrypted prefs): ${t.message}") }
        dropKept(role)
        activeTargets.remove(role)
    }

    fun clearMigration() {
        StorageRole.values().forEach { dropKept(it) }
    }

    private fun dropKept(role: StorageRole) {
        val p = plainPrefs()
        // A kept SAF grant that the role no longer uses goes with what was kept, unless another
        // role uses the same tree.
        p.getString(KEPT_PREFIX + safUriKey(role), null)?.takeIf { it != p.getString(safUriKey(role), null) && !safUriUsedByOtherRole(role, it) }?.let {
            runCatching { ctx.contentResolver.releasePersistableUriPermission(Uri.parse(it), Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION) }
        }
        val ed = p.edit()
        for (k in configKeys(role)) ed.remove(KEPT_PREFIX + k)
        ed.remove(KEPT_PREFIX + role.prefix).apply()
        try {
            encryptedPrefs().edit().remove(KEPT_PREFIX + smbPwdKey(role)).apply()
        } catch (t: Throwable) { Log.d(TAG, "dropKept (encrypted prefs): ${t.message}") }
    }

    /* ---------------- Snapshot ---------------- */

    /**
     * The role's target as stored, without opening it: role, type, display name, the descriptor's
     * fields and whether a migration of the role is under way.
     */
    fun currentTargetMap(role: StorageRole): Map<String, Any?> {
        val d = currentDescriptor(role)
        return mapOf(
            "role" to role.name.lowercase(),
            "type" to currentTargetType(role),
            "displayName" to (d?.displayName ?: ""),
            "migrationPending" to plainPrefs().getBoolean(KEPT_PREFIX + role.prefix, false),
        ) + (d?.toMap() ?: emptyMap())
    }

    /** Target types that can be chosen now: USB only while a removable volume is mounted. */
    fun availableTargetTypes(): List<String> {
        val sm = ctx.getSystemService(Context.STORAGE_SERVICE) as android.os.storage.StorageManager
        val usb = sm.storageVolumes.any { it.isRemovable && it.uuid != null && it.directory != null }
        return listOfNotNull(TYPE_NONE, TYPE_SAF, TYPE_USB.takeIf { usb }, TYPE_SMB)
    }

    /** A mounted USB drive when there is one, else the app's own storage. */
    fun recommendedTargetType(): String =
        if (TYPE_USB in availableTargetTypes()) TYPE_USB else TYPE_NONE

    /** Whether the app's private storage can take the files when no target is usable. */
    fun hasPrivateFallback(): Boolean = ctx.filesDir.let { (it.exists() || it.mkdirs()) && it.canWrite() }

    /** Notes when a restart began. */
    fun startRestartLaunchBarrier() {
        plainPrefs().edit().putLong(KEY_RESTART_BARRIER, System.currentTimeMillis()).commit()
    }

    /**
     * Test-only seam: writes a SAF config directly to SharedPreferences
     * without going through the SAF picker, so tests can exercise:
     *
     *     persistSafConfigForTest → activeTarget → openOutputStream
     */
    internal fun persistSafConfigForTest(
        role: StorageRole = StorageRole.RECORDINGS,
        uri: String,
        displayName: String,
    ) {
        wipeSmbConfig(role)
        plainPrefs().edit()
            .putString(typeKey(role),    TYPE_SAF)
            .putString(safUriKey(role),  uri)
            .putString(safNameKey(role), displayName)
            .apply()
        activeTargets.remove(role)
    }

    internal fun persistSmbConfigForTest(
        role: StorageRole = StorageRole.RECORDINGS,
        server: String,
        share: String,
        subPath: String,
        username: String,
    ) {
        wipeSafConfig(role)
        wipeUsbConfig(role)
        wipeUsbConfig(role)
        plainPrefs().edit()
            .putString(typeKey(role),     TYPE_SMB)
            .putString(smbServerKey(role), server)
            .putString(smbShareKey(role),  share)
            .putString(smbSubPathKey(role), subPath)
            .putString(smbUserKey(role),   username)
            .apply()
        activeTargets.remove(role)
    }

    internal fun clearTargetForTest(role: StorageRole = StorageRole.RECORDINGS) {
        wipeSafConfig(role)
        wipeSmbConfig(role)
        plainPrefs().edit().putString(typeKey(role), TYPE_NONE).apply()
        activeTargets.remove(role)
    }

    /**
     * Test-only seam: replace the active target for a given role with a
     * caller-supplied instance.
     */
    internal fun setActiveTargetForTest(
        role: StorageRole = StorageRole.RECORDINGS,
        target: StorageTarget,
    ) {
        // Only the type key is written, so currentDescriptor may still return null. activeTarget
        // returns this cached instance first.
        plainPrefs().edit().putString(typeKey(role), target.descriptor.type).apply()
        activeTargets[role] = target
    }

    /* ---------------- Internals ---------------- */

    private fun wipeSafConfig(role: StorageRole) {
        // The URI is read before its key is removed, since that key is the only record of which
        // grant to release. A release failure is logged and the wipe continues. A grant that a
        // migration keeps aside stays until the migration is dropped, and one that another role
        // uses stays with it.
        plainPrefs().getString(safUriKey(role), null)?.takeIf { it != plainPrefs().getString(KEPT_PREFIX + safUriKey(role), null) && !safUriUsedByOtherRole(role, it) }?.let {
            try {
                ctx.contentResolver.releasePersistableUriPermission(
                    Uri.parse(it),
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
                )
            } catch (t: Throwable) { Log.d(TAG, "releasePersistableUriPermission: ${t.message}") }
        }
        plainPrefs().edit()
            .remove(safUriKey(role))
            .remove(safNameKey(role))
            .apply()
    }

    /** Whether a role other than [role] holds the SAF [uri], as its target or one a migration keeps. */
    private fun safUriUsedByOtherRole(role: StorageRole, uri: String): Boolean =
        StorageRole.values().any { r ->
            r != role && (plainPrefs().getString(safUriKey(r), null) == uri || plainPrefs().getString(KEPT_PREFIX + safUriKey(r), null) == uri)
        }

    private fun wipeUsbConfig(role: StorageRole) {
        // USB holds no persistable URI grant, so only the stored ids are dropped.
        plainPrefs().edit()
            .remove(usbUuidKey(role))
            .remove(usbRootKey(role))
            .remove(usbNameKey(role))
            .apply()
    }

    private fun wipeSmbConfig(role: StorageRole) {
        plainPrefs().edit()
            .remove(smbServerKey(role))
            .remove(smbShareKey(role))
            .remove(smbSubPathKey(role))
            .remove(smbUserKey(role))
            .apply()
        try {
            // This sits in its own try so the plain keys are still removed if the encrypted store
            // fails. Every path that calls this also deletes the stored password.
            encryptedPrefs().edit().remove(smbPwdKey(role)).apply()
        } catch (t: Throwable) { Log.d(TAG, "wipeSmbConfig (encrypted prefs): ${t.message}") }
    }

    companion object {
        const val TYPE_NONE = "none"
        const val TYPE_SAF  = "saf"
        const val TYPE_SMB  = "smb"
        const val TYPE_USB  = "usb"

        /**
         * The bare values are the legacy keys read by the migration. Role keys prepend the role
         * prefix to them.
         */
        const val KEY_TARGET_TYPE  = "target_type"
        const val KEY_SAF_URI      = "saf_tree_uri"
        const val KEY_SAF_NAME     = "saf_display_name"
        const val KEY_SMB_SERVER   = "smb_server"
        const val KEY_SMB_SHARE    = "smb_share"
        const val KEY_SMB_SUB_PATH = "smb_sub_path"
        const val KEY_SMB_USER     = "smb_username"
        const val KEY_SMB_PASSWORD = "smb_password"
        const val KEY_USB_UUID     = "usb_volume_uuid"
        const val KEY_USB_ROOT     = "usb_root_rel"
        const val KEY_USB_NAME     = "usb_display_name"

        /**
         * Sentinel that callers pass to setSmbTarget when they want to keep
         * the existing password rather than overwrite it.
         */
        const val KEEP_EXISTING_PASSWORD_SENTINEL = "__TIVRA_KEEP_EXISTING_PW__"

        private const val PLAIN_PREFS     = "tivra_storage_prefs"
        private const val ENCRYPTED_PREFS = "tivra_storage_smb_creds"
        private const val MIGRATED_FLAG   = "role_split_migrated_v1"
        private const val KEPT_PREFIX     = "migration_kept_"
        private const val KEY_RESTART_BARRIER = "restart_barrier_at_ms"

        private const val TAG = "TivraStorageMgr"

        @Volatile private var instance: StorageManager? = null

        fun get(ctx: Context): StorageManager =
            instance ?: synchronized(this) {
                // Double-checked with @Volatile. Holding the application context keeps the
                // singleton from pinning an Activity.
                instance ?: StorageManager(ctx.applicationContext).also { instance = it }
            }

        /**
         * Relaunches the app's launch activity [delayMs] from now through an alarm, then kills
         * this process.
         */
        fun restartProcessByKillSelf(ctx: Context, delayMs: Long) {
            val launch = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)
            if (launch != null) {
                val pi = android.app.PendingIntent.getActivity(
                    ctx, 0, launch,
                    android.app.PendingIntent.FLAG_IMMUTABLE or android.app.PendingIntent.FLAG_CANCEL_CURRENT,
                )
                val am = ctx.getSystemService(Context.ALARM_SERVICE) as android.app.AlarmManager
                am.set(android.app.AlarmManager.RTC, System.currentTimeMillis() + delayMs, pi)
            }
            android.os.Process.killProcess(android.os.Process.myPid())
        }

        // Test-only: reset the singleton so each androidTest can start clean.
        internal fun resetForTest() { instance = null }
    }
}
