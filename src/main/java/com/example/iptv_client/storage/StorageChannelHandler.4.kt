package com.example.iptv_client.storage

import android.content.Context
import android.os.StatFs
import android.util.Log
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// This file is an excerpt showing part of the StorageChannelHandler class. It holds the
// handlers for SMB connection tests, share and folder listing, storage volume listing,
// write tests, the SAF picker, directory walking and some helpers.
// Members used here but declared elsewhere in the class:
//   private val DEFAULT_WALK_EXTENSIONS: Set<String>
//   fun parseRole(call: MethodCall): StorageRole
//   suspend fun emitCurrentTarget(role: StorageRole): Any?
class StorageChannelHandler(
  private val ctx: Context,
  private val pipeBridge: PipeBridge,
  private val safPickerLauncher: SafPickerLauncher,
  internal val mgr: StorageManager,
  private val scope: CoroutineScope,
) : MethodChannel.MethodCallHandler {

  companion object {
    private const val TAG = "TivraStorageCh"
    /** Sentinel password that tells the SMB test to reuse the stored password. */
    private const val KEEP_EXISTING_PASSWORD = "__TIVRA_KEEP_EXISTING_PW__"
  }

  /**
   * Map a raw SMB failure to a message safe to show the user. Unrecognised
   * messages are returned as they are.
   */
  internal fun smbErrorForUser(e: Throwable, subPath: String): String {
    // A null message maps to "unknown". The branches are checked in order and the first match
    // wins, so a message containing both "Access is denied" and "timed out" is reported as access
    // denied.
    val raw = e.message ?: return "unknown"
    return when {
      // A blank subPath means the lookup failed at the share itself, not at a sub-folder.
      raw.contains("cannot find the file", ignoreCase = true) ||
        raw.contains("cannot find the path", ignoreCase = true) ->
        if (subPath.isBlank()) "Share not found — check the share name"
        else "Folder \"$subPath\" not found on the share — check the sub-folder"
      raw.contains("Access is denied", ignoreCase = true) ->
        "Access denied — the account can't read that folder"
      raw.contains("Logon failure", ignoreCase = true) ||
        raw.contains("bad password", ignoreCase = true) ->
        "Sign-in failed — check the username and password"
      raw.contains("Failed to connect", ignoreCase = true) ||
        raw.contains("timed out", ignoreCase = true) ->
        "Could not reach the server — check the address and that the NAS is on"
      else -> raw
    }
  }

  /**
   * List the share names on an SMB server with the given credentials.
   * Replies `{ error, reason }` when the arguments are missing.
   */
  private fun listSmbShares(call: MethodCall, result: MethodChannel.Result) {
    // Bad arguments are reported through success with an error map rather than result.error, so
    // the Dart side always receives a map.
    val args = call.arguments as? Map<*, *> ?: run {
      result.success(mapOf("error" to "bad args", "reason" to "unknown"))
      return
    }
    val server = (args["server"] as? String).orEmpty()
    val username = (args["username"] as? String).orEmpty()
    val password = (args["password"] as? String).orEmpty()
    scope.launch { runSmbShareList(server, username, password, result) }
  }

  /**
   * List folders under (server, share) starting at subPath.
   */
  private fun listSmbFolders(call: MethodCall, result: MethodChannel.Result) {
    val args = call.arguments as? Map<*, *> ?: run {
      result.success(mapOf("error" to "bad args", "reason" to "unknown"))
      return
    }
    val target = explicitSmbTarget(args) ?: run {
      result.success(mapOf("error" to "server and share are required", "reason" to "unknown"))
      return
    }
    val rootPath = (args["subPath"] as? String).orEmpty()
    scope.launch { runSmbFolderList(target, rootPath, result) }
  }

  /**
   * One-shot SMB connectivity test for the typed server, share and credentials.
   * A password equal to [KEEP_EXISTING_PASSWORD] means "use the stored password"
   * for `role`.
   */
  private fun testSmbConnection(call: MethodCall, result: MethodChannel.Result) {
    val role = parseRole(call)
    val args = call.arguments as? Map<*, *> ?: run {
      // This reply uses the `{ success, error }` shape of the connection test, unlike the `{
      // error, reason }` shape of the listing handlers.
      result.success(mapOf("success" to false, "error" to "bad args"))
      return
    }
    val server = args["server"] as? String ?: ""
    val share = args["share"] as? String ?: ""
    val subPath = (args["subPath"] as? String).orEmpty()
    val username = args["username"] as? String ?: ""
    var password = args["password"] as? String ?: ""
    // Edit-flow "keep existing password": the sentinel means "test with what's saved".
    if (password == KEEP_EXISTING_PASSWORD) password = mgr.peekStoredSmbPasswordOrEmpty(role)
    scope.launch { runSmbConnectionTest(server, share, subPath, username, password, result) }
  }

  /** Clear the role's target, reply, then emit the current target. */
  private fun clearTarget(call: MethodCall, result: MethodChannel.Result) {
    val role = parseRole(call)
    scope.launch {
      mgr.clearTarget(role)
      // The reply goes out on the main thread, and only then is the new target emitted, so the
      // caller gets its answer before the update.
      withContext(Dispatchers.Main) { result.success(mapOf("ok" to true)) }
      emitCurrentTarget(role)
    }
  }

  /**
   * Benchmark write throughput to the role's currently-configured target.
   *
   * Arg shape: `durationSec: int` (defaults to 5).
   */
  private fun testWrite(call: MethodCall, result: MethodChannel.Result) {
    val role = parseRole(call)
    val args = call.arguments as? Map<*, *>
    // A durationSec that is not an Int falls back to 5.
    val dur = (args?.get("durationSec") as? Int) ?: 5
    // Refuse while the buffer pipe holds an active handle on the target.
    if (pipeBridge.hasActiveHandle()) {
      result.success(
        mapOf(
          "success" to false,
          "mbps" to 0.0,
          "bytesWritten" to 0,
          "error" to "Buffer is using this target — stop it first.",
        ),
      )
      return
    }
    scope.launch {
      val tr = mgr.testWrite(role, dur)
      withContext(Dispatchers.Main) {
        result.success(
          mapOf(
            "success" to tr.success,
            "mbps" to tr.mbps,
            "bytesWritten" to tr.bytesWritten,
            "error" to tr.error,
          ),
        )
      }
      emitCurrentTarget(role)
    }
  }

  /**
   * Launch SAF's folder picker. Optional `volumeUuid` arg seeds the picker's start
   * location to that volume's root.
   *
   * Result map: `{ launched: bool }`.
   */
  private fun openSafPicker(call: MethodCall, result: MethodChannel.Result) {
    val args = call.arguments as? Map<*, *>
    val volumeUuid = args?.get("volumeUuid") as? String
    // SAF's initialUri hint shape: `content://com.android.externalstorage.documents/document/<uuid>:`
    // Left null when no uuid is given.
    val initialUri = volumeUuid?.let { "content://com.android.externalstorage.documents/document/$it%3A" }
    val launched = safPickerLauncher.launch(initialUri)
    result.success(mapOf("launched" to launched))
  }

  /**
   * List mounted storage volumes with display name, uuid, and whether TIVRA already
   * holds a persisted SAF grant for the volume.
   *
   * Entry shape: `{
   *   uuid: String?,
   *   name: String,
   *   path: String?,
   *   freeBytes: int,
   *   isRemovable: bool,
   *   isInternal: bool,
   *   hasGrant: bool,
   *   grantUri: String?
   * }`
   *
   * Replies with an empty list on any failure.
   */
  private fun listStorageVolumes(result: MethodChannel.Result) {
    try {
      val sm = ctx.getSystemService(Context.STORAGE_SERVICE) as android.os.storage.StorageManager
      // Grants are read once and then matched against every volume in the loop.
      val grantedUris = ctx.contentResolver.persistedUriPermissions.map { it.uri.toString() }
      val out: MutableList<Map<String, Any?>> = mutableListOf()
      for (vol in sm.storageVolumes) {
        val directory = vol.directory
        val free = if (directory != null) {
          // A free size of -1 means unknown, either because the volume has no directory or because
          // StatFs threw.
          try { StatFs(directory.path).availableBytes } catch (_: Throwable) { -1L }
        } else {
          -1L
        }
        val uuid = vol.uuid
        // Each grant is tested alone, so the first grant URI matching this volume can be returned
        // with the entry.
        val matchingGrant = grantedUris.firstOrNull { volumeUuidHasGrant(uuid, listOf(it)) }
        out.add(
          mapOf(
            "uuid" to uuid,
            "name" to (vol.getDescription(ctx) ?: "Storage"),
            "path" to directory?.path,
            "freeBytes" to free,
            "isRemovable" to vol.isRemovable,
            "isInternal" to (vol.isPrimary && !vol.isRemovable),
            "hasGrant" to (matchingGrant != null),
            "grantUri" to matchingGrant,
          ),
        )
      }
      result.success(out)
    } catch (t: Throwable) {
      Log.w(TAG, "listStorageVolumes failed: ${t.message}", t)
      // Any failure yields an empty list instead of an error, so the caller always gets a list.
      result.success(emptyList<Map<String, Any?>>())
    }
  }

  /**
   * Walk the target up to `maxDepth` levels deep (default 4) and return matching file
   * entries. `extensions` filters by lower-cased extension; missing or empty falls back
   * to [DEFAULT_WALK_EXTENSIONS].
   */
  private fun walkTarget(call: MethodCall, result: MethodChannel.Result) {
    // Missing arguments act as an empty map, so all defaults apply.
    val args = call.arguments as? Map<*, *> ?: emptyMap<String, Any?>()
    val maxDepth = (args["maxDepth"] as? Int) ?: 4
    // Extensions are lower-cased with Locale.ROOT so the matching does not depend on the device
    // locale. Non-string items are dropped, and if nothing is left the defaults are used.
    val extensions = (args["extensions"] as? List<*>)
      ?.filterIsInstance<String>()
      ?.map { it.lowercase(Locale.ROOT) }
      ?.toSet()
      ?.ifEmpty { DEFAULT_WALK_EXTENSIONS }
      ?: DEFAULT_WALK_EXTENSIONS

    val explicitSmbServer = args["server"] as? String
    scope.launch {
      runWalkTarget(explicitSmbServer, args, call, maxDepth, extensions, result)
    }
  }

  /** Reply with an empty, error-flagged walk result. */
  private fun walkTargetReplyError(result: MethodChannel.Result, error: String?) {
    result.success(
      mapOf("entries" to emptyList<Map<String, Any?>>(), "truncated" to false, "error" to error)
    )
  }

  private fun explicitSmbTarget(args: Map<*, *>): SmbStorageTarget? {
    val server = (args["server"] as? String).orEmpty()
    val share = (args["share"] as? String).orEmpty()
    // A blank server or share gives null, and the caller then replies with an error.
    if (server.isBlank() || share.isBlank()) return null
    val subPath = (args["subPath"] as? String).orEmpty()
    val username = (args["username"] as? String).orEmpty()
    val password = (args["password"] as? String).orEmpty()
    return SmbStorageTarget(
      descriptor = SmbDescriptor(
        server = server,
        share = share,
        subPath = subPath,
        username = username,
        displayName = SmbDescriptor.buildDisplayName(server, share, subPath),
      ),
      password = password,
    )
  }

  /**
   * Reject blank paths, absolute paths, backslashes, and `..` or empty segments.
   */
  private fun isSafeRelativePath(rel: String?): Boolean {
    if (rel.isNullOrBlank()) return false
    if (rel.startsWith("/") || rel.contains('\\')) return false
    // Splitting on '/' turns "a//b" and a trailing "a/" into empty segments, so both are rejected,
    // as is "a/../b".
    return rel.split('/').none { it == ".." || it.isEmpty() }
  }

}
